/*
 * Exposes postImage as a suspend (String) -> ByteArray? value for callers.
 */
package `in`.norrabex.shardul.nativeapp

/**
 * Suspending adapter for postImage. A null result is returned unchanged.
 */
internal class PostImageRef(private val receiver: ParentViewModel): suspend (String) -> ByteArray? {
  override suspend fun invoke(postId: String): ByteArray? = receiver.postImage(postId)
}
