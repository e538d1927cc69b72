/*
 * Lets question image lookups be passed around as a callable object.
 */
package `in`.norrabex.shardul.nativeapp

/** Suspend reference to [ParentViewModel.questionImage]. */
internal class EventFeedback2QuestionImage(
    private val receiver: ParentViewModel,
) {
    suspend operator fun invoke(id: String): ByteArray? = receiver.questionImage(id)
}
