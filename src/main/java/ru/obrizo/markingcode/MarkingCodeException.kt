/*
 * Thrown by fail with a Reason; the message is prefixed with "markingcode: ".
 */
package ru.obrizo.markingcode

class MarkingCodeException(val reason: Reason, message: String) : Exception("markingcode: $message")
