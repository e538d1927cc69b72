package `in`.norrabex.shardul.nativeapp

/** Decodes question image bytes with [PhotoProcessing]. */
internal fun decodeQuestionImage(bytes: ByteArray) = PhotoProcessing.decode(bytes)
