/*
 * Checks how KeyResolver merges server keys with local bindings to choose the line a scanned key
 * belongs to, and which keys each line lists.
 */
package ru.obrizo.collector.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeyResolverTest {
    private val lines = listOf(line(1, 1.0), line(2, 1.0))

    @Test fun localBindingMovesServerKeyToItsLineAndBorrowsPackSize() {
        val b = binding(2, "K")
        val r = KeyResolver(lines, listOf(key(1, "K", unitsPerPack = 12.0)), listOf(b))
        assertEquals(KeyRef(2, 12.0, "focus", b.id), r.resolve("K"))
        assertEquals(emptyList<LineKey>(), r.keysOf(1))
        assertEquals(listOf(LineKey("K", null, "focus", null, b.id)), r.keysOf(2))
    }

    @Test fun voidedLocalBindingHidesOnlyServerCopiesOfBindings() {
        val voided = listOf(binding(2, "B", voidedAt = 5), binding(2, "O", voidedAt = 5))
        // Voided bindings hide the server key B, whose source is "binding", but not the "onec" key
        // O on the same line.
        val r = KeyResolver(lines, listOf(key(2, "B", source = "binding"), key(2, "O")), voided)
        assertNull(r.resolve("B"))
        assertEquals(KeyRef(2, null, "onec"), r.resolve("O"))
    }

    @Test fun duplicateServerKeyGoesToOnecBeforeLearned() {
        val r = KeyResolver(lines, listOf(key(1, "K", source = "learned"), key(2, "K")), emptyList())
        assertEquals(2, r.resolve("K")!!.lineNo)
    }

    @Test fun newestBindingWinsAndKeysOfOtherLinesAreDropped() {
        val r = KeyResolver(lines, listOf(key(9, "Z")), listOf(binding(2, "K", at = 2), binding(1, "K", at = 1)))
        assertEquals(2, r.resolve("K")!!.lineNo)
        assertNull(r.resolve("Z"))
    }
}
