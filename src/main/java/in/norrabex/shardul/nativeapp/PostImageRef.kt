package `in`.norrabex.shardul.nativeapp

/**
 * Suspending adapter for postImage. A null result is returned unchanged.
 */
internal class PostImageRef(private val receiver: ParentViewModel): suspend (String) -> ByteArray? {
  override suspend fun invoke(p1: String): ByteArray? = receiver.postImage(p1)
}
