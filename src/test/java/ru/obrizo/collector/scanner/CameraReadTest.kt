package ru.obrizo.collector.scanner

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a camera frame's reads go through before onScan: accept, aim, debounce. */
@RunWith(RobolectricTestRunner::class)
class CameraReadTest {

    @Test
    fun debouncerReportsACodeHeldSteadyOnceUntilItHasGone() {
        val d = CameraDebouncer()
        assertFalse(d.onFrame("A", 0))
        assertFalse(d.onFrame("A", 150))
        assertFalse(d.onFrame("A", 300)) // three frames, but only 300 ms
        assertTrue(d.onFrame("A", 400))
        assertFalse(d.onFrame("A", 550)) // still in shot: not again
        assertFalse(d.onFrame("A", 700))
        // Gone for more than a second, then held again: reported again.
        assertFalse(d.onFrame("A", 1_800))
        assertFalse(d.onFrame("A", 1_950))
        assertTrue(d.onFrame("A", 2_200))
    }

    @Test
    fun debouncerRestartsTheCountForANewCode() {
        val d = CameraDebouncer()
        assertFalse(d.onFrame("A", 0))
        assertFalse(d.onFrame("A", 150))
        assertFalse(d.onFrame("B", 300))
        assertFalse(d.onFrame("B", 450))
        assertFalse(d.onFrame("B", 600)) // B's three frames span 300 ms only
        assertTrue(d.onFrame("B", 700))
    }

    @Test
    fun debouncerRestartsTheCountAfterAGap() {
        val d = CameraDebouncer()
        assertFalse(d.onFrame("A", 0))
        assertFalse(d.onFrame("A", 100))
        assertFalse(d.onFrame("A", 200))
        assertFalse(d.onFrame(null, 300)) // a short dropout keeps the count
        assertFalse(d.onFrame("A", 460)) // 260 ms since the last read: counting starts again
        assertFalse(d.onFrame("A", 560))
        assertFalse(d.onFrame("A", 660))
        assertTrue(d.onFrame("A", 810))
    }

    @Test
    fun itfReadsMustBeAGtin14() {
        assertTrue(acceptCameraRead(isItf = true, raw = "14600000000012"))
        assertFalse(acceptCameraRead(isItf = true, raw = "14600000000013")) // check digit
        assertFalse(acceptCameraRead(isItf = true, raw = "4600000000015")) // a valid GTIN-13
        assertTrue(acceptCameraRead(isItf = false, raw = "4600000000015"))
        assertTrue(acceptCameraRead(isItf = false, raw = "0104600000000015215abc"))
        assertFalse(acceptCameraRead(isItf = false, raw = ""))
    }

    @Test
    fun aimPicksTheCodeCenteredInsideItClosestToItsCenter() {
        val aim = aimRect(1000, 400)
        assertEquals(Rect(75, 50, 925, 350), aim)
        val far = Rect(250, 150, 350, 250) to "far" // center (300, 200)
        val near = Rect(470, 160, 570, 260) to "near" // center (520, 210)
        val outside = Rect(900, 150, 1000, 250) to "outside" // center (950, 200)
        assertEquals("near", pickInAim(listOf(far, outside, near), aim))
        // Overlapping the aim is not enough: the center must be inside.
        assertNull(pickInAim(listOf(Rect(0, 0, 120, 120) to "corner"), aim))
    }
}
