/*
 * Tests the camera scan panel under Robolectric, where the camera produces no frames. The first
 * test hosts the panel alone in a bare activity with the CAMERA permission granted. It checks the
 * view tree for a PreviewView and confirms the "Без камеры" button calls onClose once. The second
 * test drives the whole app: without the permission, the toggle shows the rationale and requests
 * CAMERA. After the permission is granted, opening and closing the panel leaves the camera setting
 * off both in the view model and in storage.
 */
package ru.obrizo.collector.scanner

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.launchApp

/** The camera panel under Robolectric, where the camera gives no frames. */
@RunWith(RobolectricTestRunner::class)
class CameraScanPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * On a device the manifest's MlKitInitProvider starts ML Kit once with the process; Robolectric
     * starts providers only on demand, and ML Kit's context outlives each test's application.
     */
    private fun startMlKit(app: Application) = MlKitContext.initializeIfNeeded(app)

    @Test
    fun grantedPanelShowsThePreviewAndClosesWithoutCamera() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A bare host activity, which the app's manifest does not declare.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Called before setContent, so ML Kit is initialised when the panel first composes.
        startMlKit(app)
        // Counts onClose calls; a single click must give exactly one.
        var closed = 0
        lateinit var root: View
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { CameraScanPanel(onScan = { _, _ -> }, onClose = { closed++ }) }
            // The decor view is kept so the Android view tree, not only Compose semantics, can be
            // searched for the preview.
            root = it.window.decorView
        }
        compose.waitForIdle()

        // Depth-first search that is true if this view or any descendant is a PreviewView, which
        // the Compose finders cannot match by class.
        fun View.hasPreview(): Boolean =
            this is PreviewView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasPreview() })
        assertTrue(root.hasPreview())
        compose.onNodeWithText("Фонарь").assertIsDisplayed()
        compose.onNodeWithText("Без камеры").performClick()
        compose.waitForIdle()
        assertEquals(1, closed)
    }

    @Test
    fun collectScreenToggleAsksForThePermissionThenOpensAndClosesThePanel() {
        val (activity, vm) = launchApp()
        vm.createSession("")
        // Waits up to 10 s for the toggle to appear, since the screen shows it only after the
        // session exists.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Включить камеру").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Включить камеру").performClick()
        compose.onNodeWithText("Нужен доступ к камере, чтобы сканировать без сканера").assertIsDisplayed()
        // Without the permission, the toggle requests CAMERA and nothing else.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitForIdle()
        // Dismissing the rationale leaves the camera setting off.
        assertFalse(vm.settings.camera)

        // With the permission granted, the toggle opens the panel directly, and ML Kit is started
        // first as in the first test.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        startMlKit(activity.application)
        compose.onNodeWithContentDescription("Включить камеру").performClick()
        compose.onNodeWithText("Без камеры").performClick()
        compose.onNodeWithContentDescription("Включить камеру").assertIsDisplayed()
        // Reads the persisted settings, so closing the panel must have stored the off state, not
        // only updated the view model.
        assertFalse((activity.application as CollectorApp).settingsStore.load().camera)
    }
}
