package `in`.norrabex.shardul.nativeapp

/**
 * Forwards both strings to loginWhatsapp in their given order.
 */
internal class LoginWhatsappRef(private val receiver: ParentViewModel): Function2<String, String,
    Unit> {
  override fun invoke(p1: String, p2: String) {
    receiver.loginWhatsapp(p1, p2)
  }
}
