/*
 * IOException carrying a numeric status and a code, empty by default.
 */
package `in`.norrabex.shardul.nativeapp

import java.io.IOException

class SchoolError(val status: Int, message: String, val code: String = "") : IOException(message)
