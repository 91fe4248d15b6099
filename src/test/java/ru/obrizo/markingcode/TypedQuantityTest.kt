/*
 * Checks that parseTypedQuantity trims surrounding spaces and accepts one to six digits above
 * zero, returning null for empty, zero, longer or non-digit input.
 */
package ru.obrizo.markingcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TypedQuantityTest {
    @Test fun acceptsOneToSixDigitsAroundSpaces() {
        assertEquals(7, parseTypedQuantity(" 7 "))
        assertEquals(MAX_TYPED_QUANTITY, parseTypedQuantity("999999"))
    }

    @Test fun refusesEmptyZeroLongAndNonDigits() {
        // Each input string is also the assertion message, so a failing case names itself.
        for (s in listOf("", "0", "000000", "1000000", "12a", "-3", "1.5")) assertNull(s, parseTypedQuantity(s))
    }
}
