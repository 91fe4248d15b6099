/*
 * Checks Scan.classify, which sorts raw input into Marking, Barcode or Invalid and chooses the key
 * used to match a task line.
 */
package ru.obrizo.markingcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.obrizo.markingcode.TestCodes.EAN13
import ru.obrizo.markingcode.TestCodes.GTIN
import ru.obrizo.markingcode.TestCodes.SSCC
import ru.obrizo.markingcode.TestCodes.km

class ScanTest {
    @Test fun inputThatNormalizesToNothingIsNotClassified() {
        // The input is only whitespace and a GS, so nothing is left after normalizing.
        assertNull(Scan.classify(" \u001d\r\n"))
    }

    @Test fun unitKmIsKeyedByGtinAndSsccHasNoKey() {
        val unit = Scan.classify(km()) as Scan.Marking
        assertEquals(GTIN, unit.key)
        assertEquals(km(), unit.normalized)
        assertNull((Scan.classify("00$SSCC") as Scan.Marking).key)
    }

    @Test fun eanIsBarcodeKeyedByGtin14() {
        val s = Scan.classify(EAN13)
        // The second field is the GTIN-14 form, with a leading 0 added, and it serves as the key.
        assertEquals(Scan.Barcode(EAN13, "0$EAN13"), s)
        assertEquals("0$EAN13", s!!.key)
    }

    @Test fun otherTextIsBarcodeKeyedByItself() {
        val s = Scan.classify("ART-15/2")
        // With no GTIN form available, the key is the raw text.
        assertEquals(Scan.Barcode("ART-15/2", null), s)
        assertEquals("ART-15/2", s!!.key)
    }

    @Test fun brokenKmIsInvalidWithoutKey() {
        val cases = mapOf(
            "01${GTIN}21ABC\u001d99X" to Reason.UNKNOWN_AI,   // has GS
            "010460123456789421ABC" to Reason.CHECK_DIGIT,     // (01) + 14 digits + tail
            "00046012345000000013" to Reason.CHECK_DIGIT,      // 20 digits starting with 00
        )
        for ((raw, reason) in cases) {
            val s = Scan.classify(raw)
            assertEquals(raw, reason, (s as Scan.Invalid).reason)
            // Invalid codes have no key, so they never match a line.
            assertNull(raw, s.key)
        }
    }
}
