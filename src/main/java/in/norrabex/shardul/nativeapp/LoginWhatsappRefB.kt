package `in`.norrabex.shardul.nativeapp

/**
 * Same forwarding as LoginWhatsappRef, with arguments passed unchanged.
 */
internal class LoginWhatsappRefB(private val receiver: ParentViewModel): Function2<String, String, Unit>
    {
  override fun invoke(p1: String, p2: String) {
    receiver.loginWhatsapp(p1, p2)
  }
}
