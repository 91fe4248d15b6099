/*
 * Failure codes the parser attaches when it rejects an input.
 */
package ru.obrizo.markingcode

/** Коды отказа. */
public enum class Reason {
    EMPTY,
    UNKNOWN_AI,
    INVALID_LENGTH,
    INVALID_CHAR,
    DUPLICATE_AI,
    NOT_MARKING_CODE,
    AMBIGUOUS,
    CHECK_DIGIT,
}
