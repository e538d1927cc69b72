/*
 * A second function object for loginWhatsapp, separate from LoginWhatsappRef but forwarding
 * identically.
 */
package `in`.norrabex.shardul.nativeapp

/**
 * Same forwarding as LoginWhatsappRef, with arguments passed unchanged.
 */
internal class LoginWhatsappRefB(private val receiver: ParentViewModel): Function2<String, String, Unit>
    {
  override fun invoke(id: String, secret: String) {
    receiver.loginWhatsapp(id, secret)
  }
}
