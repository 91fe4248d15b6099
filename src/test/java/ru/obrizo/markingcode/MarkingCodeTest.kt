/*
 * Checks MarkingCode.parse and normalize on unit codes, lost GS separators and scanner and
 * keyboard quirks. Failures are reported as a Reason carried by MarkingCodeException.
 */
package ru.obrizo.markingcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obrizo.markingcode.TestCodes.CRYPTO92
import ru.obrizo.markingcode.TestCodes.GTIN
import ru.obrizo.markingcode.TestCodes.SERIAL
import ru.obrizo.markingcode.TestCodes.SSCC
import ru.obrizo.markingcode.TestCodes.km
import ru.obrizo.markingcode.TestCodes.reasonOf

class MarkingCodeTest {
    private val gs = "\u001d"

    @Test fun parsesUnitCodeWithCryptoTail() {
        val c = MarkingCode.parse(km())
        assertEquals(Kind.UNIT, c.kind)
        assertEquals(GTIN, c.gtin)
        assertEquals(SERIAL, c.serial)
        // The CIS is (01) and (21) alone, without the crypto tail.
        assertEquals("01${GTIN}21$SERIAL", c.cis)
        assertTrue(c.hasCryptoTail)
        assertFalse(c.reconstructed)
        assertEquals(km(), c.canonical)
        // The values of (91) and (92) are masked, while the GTIN and serial stay readable.
        assertEquals("(01)$GTIN(21)$SERIAL(91)****(92)****", c.masked)
    }

    @Test fun restoresLostGsBetweenSerialAndCryptoTail() {
        // A serial of 19 + (92) also fits, but 13 is a preferred length and wins.
        val c = MarkingCode.parse(km().replace(gs, ""))
        assertTrue(c.reconstructed)
        assertEquals(SERIAL, c.serial)
        assertEquals(CRYPTO92, c.value("92"))
        // canonical puts the GS back, so the result equals the printed code.
        assertEquals(km(), c.canonical)
    }

    /**
     * Both splits use a preferred serial length, so the parser refuses to choose between them.
     */
    @Test fun lostGsIsRefusedWhenTwoPreferredSerialLengthsFit() {
        // Serial of 7 + (91)1111 (93)abcd, or serial of 13 + (93)abcd.
        assertEquals(Reason.AMBIGUOUS, reasonOf("01${GTIN}21AAAAAAA91111193abcd"))
    }

    @Test fun gsPlaceholderOfTheScannerBecomesGs() {
        val options = ParseOptions(gsPlaceholders = listOf("<GS>"))
        // The scanner's placeholder is turned into a real GS, which gives the very same parse.
        assertEquals(MarkingCode.parse(km()), MarkingCode.parse(km().replace(gs, "<GS>"), options))
    }

    @Test fun aimPrefixWhitespaceAndLatin1Fnc1AreNormalized() {
        // Leading and trailing whitespace and the "]d2" prefix are dropped, and each è becomes a
        // GS.
        assertEquals(km(), normalize(" ]d2è" + km().replace(gs, "è") + "\r\n"))
    }

    @Test fun russianKeyboardLayoutIsMappedBackToLatin() {
        val typed = "01${GTIN}2115ЧлЙ${gs}91УУ07"
        assertEquals("01${GTIN}2115XkQ${gs}91EE07", normalize(typed))
        assertEquals("15XkQ", MarkingCode.parse(typed).serial)
        // With the layout fix turned off, the Cyrillic letters are refused as invalid characters.
        assertEquals(Reason.INVALID_CHAR, reasonOf(typed, ParseOptions(fixLayout = false)))
    }

    @Test fun wrongGtinCheckDigitIsRefusedWithAndWithoutGs() {
        // The last GTIN digit is changed from 3 to 4, which breaks the check digit.
        val bad = km(gtin = "04601234567894")
        assertEquals(Reason.CHECK_DIGIT, reasonOf(bad))
        assertEquals(Reason.CHECK_DIGIT, reasonOf(bad.replace(gs, "")))
    }

    @Test fun kindComesFromTheAisPresent() {
        val box = MarkingCode.parse("00$SSCC")
        assertEquals(Kind.AGGREGATE, box.kind)
        assertEquals("00$SSCC", box.cis)
        // (01) with a lot (10) but no serial (21) is not a marking code, and neither is a bare
        // GTIN.
        assertEquals(Reason.NOT_MARKING_CODE, reasonOf("01${GTIN}10LOT7"))
        assertEquals(Reason.NOT_MARKING_CODE, reasonOf(GTIN))
    }
}
