/*
 * Drives the Compose screens through MainActivity as a user would. It types into fields and clicks
 * nodes found by their visible text or content description, then waits for the expected text. The
 * rule chain resets the view model factory before each activity launch. The vm and app getters
 * reach the same view model and application the screens use, so a test can read or seed state
 * directly.
 */
package ru.obrizo.collector.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.obrizo.collector.CollectorApp
import ru.obrizo.collector.CollectorViewModel
import ru.obrizo.collector.MainActivity
import ru.obrizo.collector.data.TaskEntity
import ru.obrizo.collector.data.TaskKeyEntity
import ru.obrizo.collector.data.TaskLineEntity
import ru.obrizo.collector.data.TaskStatus
import ru.obrizo.collector.scanner.ScannerSettings

/** The screens as a user drives them, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * This is not a rule itself; the chain below wraps it so that the reset runs before it starts
     * the activity.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * AndroidViewModelFactory keeps the first test's application in a static; it is forgotten
     * before each launch so every test's view model gets that test's app (as launchApp does).
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Clears the factory's private static field by reflection. This must happen before the
            // activity is created, which is why it is the outer rule.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }).around(rule)

    /**
     * Asked of the activity, this provider returns the activity's existing view model rather than
     * creating a new one.
     */
    private val vm get() = ViewModelProvider(rule.activity)[CollectorViewModel::class.java]
    private val app get() = rule.activity.application as CollectorApp

    /**
     * Polls for up to 10 seconds. fetchSemanticsNodes returns an empty list, rather than failing,
     * while the text is not yet shown.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun newCollection(name: String) {
        // An empty name leaves the field untouched.
        if (name.isNotEmpty()) rule.onNodeWithText("Название сбора").performTextInput(name)
        rule.onNodeWithText("Новый сбор").performClick()
        // The scan prompt appears once the new collection's screen is open.
        waitForText("Отсканируйте код")
    }

    private fun typeScan(code: String) {
        rule.onNodeWithText("Код вручную").performTextInput(code)
        rule.onNodeWithText("Ввод").performClick()
    }

    @Test
    fun newCollectionOpensFromSessions() {
        newCollection("Склад 1")
        rule.onNodeWithText("Склад 1").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        waitForText("Склад 1")
        rule.onNodeWithText("Название сбора").assertExists()
    }

    @Test
    fun typedScanShowsLastResult() {
        newCollection("")
        typeScan("4601234567893")
        waitForText("Штрихкод (не КМ)")
    }

    @Test
    fun finishAsksThenRefusesScans() {
        newCollection("Финиш")
        rule.onNodeWithText("Завершить").performClick()
        rule.onNodeWithText("Завершить сбор?").assertExists()
        // The dialog's confirm button has the same text as the button that opened the dialog, so
        // the match is limited to nodes inside the dialog.
        rule.onNode(hasText("Завершить") and hasAnyAncestor(isDialog())).performClick()
        // Waiting for the session's closedAt ensures the close is stored before the scan below,
        // which must then be refused.
        rule.waitUntil(10_000) { vm.activeSession?.closedAt != null }
        typeScan("4601234567893")
        waitForText("Сбор завершён")
    }

    @Test
    fun settingsSave() {
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Zebra").performClick()
        rule.onNodeWithText(ScannerSettings.ZEBRA.intentAction).assertExists()
        // Save may be below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("Сохранить").performScrollTo().performClick()
        rule.onNodeWithText("Название сбора").assertExists()
        // Loading the value back from the store shows the preset was saved, not just displayed.
        val saved = app.settingsStore.load()
        assertEquals(ScannerSettings.ZEBRA.intentAction, saved.intentAction)
    }

    @Test
    fun taskShowsLinesAndScanBanner() {
        val db = app.db.tasks()
        runBlocking {
            // The task is written straight into the database, and the task list picks it up from
            // there.
            db.replaceTask(
                TaskEntity(
                    id = "t1", title = "Пересчёт склада", comment = null, status = TaskStatus.OPEN,
                    warehouseName = null, updatedAt = 0, etag = null, fetchedAt = 0, linesTotal = 1,
                ),
                listOf(TaskLineEntity("t1", 1, "k1", "Молоко 1 л", null, null, 5.0, "шт")),
                listOf(TaskKeyEntity("t1", 1, "04601234567893", "4601234567893", null, "onec", null)),
            )
        }
        waitForText("Пересчёт склада")
        rule.onNodeWithText("Пересчёт склада").performClick()
        waitForText("Молоко 1 л")
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Ввести код вручную").performClick()
        rule.onNodeWithText("Код").performTextInput("4601234567893")
        rule.onNodeWithText("Код").performImeAction()
        waitForText("+1 · строка 1")
    }
}
