/*
 * Exposes the view model's loginWhatsapp as a plain (String, String) -> Unit value.
 */
package `in`.norrabex.shardul.nativeapp

/**
 * Forwards both strings to loginWhatsapp in their given order.
 */
internal class LoginWhatsappRef(private val receiver: ParentViewModel): Function2<String, String,
    Unit> {
  override fun invoke(id: String, secret: String) {
    receiver.loginWhatsapp(id, secret)
  }
}
