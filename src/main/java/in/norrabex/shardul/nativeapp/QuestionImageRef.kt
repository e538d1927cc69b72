/*
 * Exposes the view model's questionImage lookup as a plain suspending (String) -> ByteArray?
 * function value.
 */
package `in`.norrabex.shardul.nativeapp

/**
 * Suspending adapter for questionImage. A null result is returned as is.
 */
internal class QuestionImageRef(private val receiver: ParentViewModel): suspend (String) -> ByteArray? {
  override suspend fun invoke(id: String): ByteArray? = receiver.questionImage(id)
}
