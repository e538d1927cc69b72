/*
 * Message kinds; the portal treats ERROR and SUCCESS differently from INFO.
 */
package `in`.norrabex.shardul.nativeapp

enum class MessageKind { INFO, ERROR, SUCCESS }
