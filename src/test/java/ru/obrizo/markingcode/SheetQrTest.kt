/*
 * Checks SheetQr, which reads task and line sheet QR codes. isSheet looks only at the prefix,
 * while parse also validates the fields.
 */
package ru.obrizo.markingcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SheetQrTest {
    private val id = "3f2a9c1e-0b4d-4e8a-9f6b-2c7d1e0a5b44"

    @Test fun taskAndLineSheetsParseWithLowercasedId() {
        // The id is lowercased.
        assertEquals(SheetQr.Task(id), SheetQr.parse("MKE:T:${id.uppercase()}"))
        assertEquals(SheetQr.Line(id, 12), SheetQr.parse("MKE:L:$id:12"))
    }

    @Test fun sheetReadInRussianKeyboardLayoutParses() {
        assertEquals(SheetQr.Task(id), SheetQr.parse("ЬЛУЖЕЖ3А2Ф9С1У-0И4В-4У8Ф-9А6И-2С7В1У0Ф5И44"))
    }

    @Test fun malformedSheetIsSheetButParsesToNull() {
        for (raw in listOf("MKE:L:$id:0", "MKE:L:$id:100000", "MKE:T:$id:1", "MKE:T:12345", "MKE:X:$id")) {
            assertTrue(raw, SheetQr.isSheet(raw))
            assertNull(raw, SheetQr.parse(raw))
        }
    }

    @Test fun textWithoutPrefixIsNoSheet() {
        assertFalse(SheetQr.isSheet("T:$id"))
        assertNull(SheetQr.parse("T:$id"))
    }
}
