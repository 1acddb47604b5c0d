/*
 * Compose tests that drive MainActivity under Robolectric. Each test saves a FocusState and
 * launches the activity, then clicks through the Today, Block, Focus and Night tabs, checking both
 * the text shown and the state saved in FocusStore. The last tests follow the protection button
 * through VPN consent to the start of FocusService. Most tests start from quiet, so the labels
 * shown don't change with the hour.
 */
package dev.zallalia.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * A fixed screen size keeps the layout, and so the top positions compared below, the same on every
 * run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val today = dayKey(System.currentTimeMillis())

    private fun start(state: FocusState = quiet): ActivityScenario<MainActivity> {
        FocusStore(app).save(state)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun stored() = FocusStore(app).load()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * The top edge of a text's node, used to compare list order on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun startShowsTitleTabsAndProtectionButton() {
        start()
        listOf("Zallalia", "Today", "Block", "Focus", "Night").forEach { compose.onNodeWithText(it).assertExists() }
        // The protection button shows the current status as its text and can be clicked.
        compose.onNode(hasText("Nothing is pausing right now") and hasClickAction()).assertExists()
    }

    @Test
    fun todayShowsTotalTopTargetsAndSuggestions() {
        // 5100 seconds in all is 85 minutes, shown as 1h 25m.
        val usage = mapOf("com.video" to 3000, "news.com" to 600, "a.com" to 500, "b.com" to 400, "c.com" to 300, "d.com" to 200, "e.com" to 100)
        start(quiet.copy(rules = listOf(Rule("1", "site", "news.com", "news.com", false, true, null)), usage = mapOf(today to usage)))
        compose.onNodeWithText("1h 25m").assertExists()
        // com.video has no rule and 3000 seconds, which is 50 minutes, so it is suggested.
        compose.onNodeWithText("50m today. This one is pulling you back.").assertExists()
        // Targets are listed by usage from most to least, and the seventh, e.com, is not shown.
        assertTrue(top("news.com") < top("a.com") && top("c.com") < top("d.com"))
        compose.onNodeWithText("e.com").assertDoesNotExist()
        // The example offer only appears when there is no usage.
        compose.onNodeWithText("Add an example block").assertDoesNotExist()
    }

    @Test
    fun todayWithoutUsageOffersTheExampleBlock() {
        start()
        // The offer leads to the screen with the Website or app field.
        click("Add an example block")
        compose.onNodeWithText("Website or app").assertExists()
    }

    @Test
    fun todayShowsTheTimeLeftInTheNightWindow() {
        val now = Calendar.getInstance()
        fun clock(calendar: Calendar) = "%02d:%02d".format(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        // Start an hour ago and end 125 minutes ahead leave 2 h 5 min.
        val start = clock((now.clone() as Calendar).apply { add(Calendar.MINUTE, -60) })
        val end = clock((now.clone() as Calendar).apply { add(Calendar.MINUTE, 125) })
        start(quiet.copy(settings = Settings(nightStart = start, nightEnd = end)))
        compose.onNodeWithText("☾ Night quiet").assertExists()
        // The minute may turn between the seeding and the drawing.
        compose.onNode(hasText("2 h 5 min until $end") or hasText("2 h 4 min until $end")).assertExists()
    }

    @Test
    fun blockAddsNormalizedSitesOnceAndTogglesThem() {
        start()
        click("Block")
        // A messy address is stored as example.com. The repeat, the empty text and the invalid
        // host add nothing.
        listOf("www.Example.com/path", "example.com", "", "not a host").forEach {
            compose.onNode(hasSetTextAction()).performTextInput(it)
            click("Add")
        }
        assertEquals(listOf("example.com"), stored().rules.map { it.target })
        // A new rule that isn't always paused shows this status.
        compose.onNodeWithText("Open until a schedule").assertExists()
        // Always and Unlock switch the stored always flag, and the switch turns the rule off.
        click("Always")
        assertTrue(stored().rules.single().always)
        compose.onNodeWithText("Paused").assertExists()
        click("Unlock")
        assertFalse(stored().rules.single().always)
        compose.onNode(isToggleable()).performClick()
        assertFalse(stored().rules.single().enabled)
    }

    @Test
    fun blockAddsAnInstalledAppAsAnAppRule() {
        install(app, "com.games", "Games")
        start()
        click("Block")
        compose.onNode(hasSetTextAction()).performTextInput("com.games")
        click("Add")
        // Text that names an installed package becomes an app rule labelled with the app's name.
        assertEquals(listOf("app", "com.games", "Games"), stored().rules.single().let { listOf(it.kind, it.target, it.label) })
        compose.onNodeWithText("Games").assertExists()
    }

    @Test
    fun focusTimerCountsDownAndPausesRules() {
        start(quiet.copy(rules = listOf(Rule("1", "site", "a.com", "a.com", false, true, null))))
        click("Focus")
        click("45m")
        // The chosen length is stored before the timer starts.
        assertEquals(45, stored().timer.durationMin)
        compose.onNodeWithText("45:00").assertExists()
        click("Start focus")
        // Real time passes for over a second while the compose clock also moves, and either 44:58
        // or 44:59 is accepted.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNode(hasText("44:58") or hasText("44:59")).assertExists()
        // Length choices are disabled while the timer runs.
        compose.onNodeWithText("15m").assertIsNotEnabled()
        click("Block")
        // While focus runs, the rule shows as Paused.
        compose.onNodeWithText("Paused").assertExists()
        click("Focus")
        click("End focus")
        compose.onNodeWithText("45:00").assertExists()
        // Ending focus stores an inactive timer and shows the full length again.
        assertFalse(stored().timer.active)
    }

    @Test
    fun nightSwitchTurnsTheScheduleOff() {
        start(FocusState())
        click("Night")
        // The default state has a single Sleep schedule from 22:30 to 07:00, and its switch turns
        // it off.
        compose.onNodeWithText("22:30 – 07:00").assertExists()
        compose.onNode(isToggleable()).performClick()
        assertFalse(stored().schedules.single().enabled)
    }

    @Test
    fun theNextStartShowsWhatWasSaved() {
        // use closes the first activity, so the second launch can only show what was saved.
        start().use {
            click("Block")
            compose.onNode(hasSetTextAction()).performTextInput("example.com")
            click("Add")
        }
        ActivityScenario.launch(MainActivity::class.java)
        click("Block")
        compose.onNodeWithText("example.com").assertExists()
    }

    /**
     * Returns the next service the app started, or null if none.
     */
    private fun protect(): Intent? {
        compose.onNode(hasText("Nothing is pausing right now") and hasClickAction()).performClick()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun protectionStartsTheServiceOnceVpnConsentIsGiven() {
        // A null prepare result means consent was already given, so the service starts at once
        // with the vpn extra.
        ShadowVpnService.setPrepareResult(null)
        start()
        val started = protect()
        assertEquals(ComponentName(app, FocusService::class.java), started?.component)
        assertTrue(started!!.getBooleanExtra(FocusService.EXTRA_VPN, false))
    }

    @Test
    fun protectionWaitsForTheConsentDialog() {
        // A non-null prepare result means the consent dialog must be shown first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        listOf(Activity.RESULT_CANCELED to false, Activity.RESULT_OK to true).forEach { (result, starts) ->
            start().use { scenario ->
                assertNull(protect())
                scenario.onActivity { activity ->
                    val asked = shadowOf(activity).nextStartedActivityForResult
                    assertEquals("android.net.vpn.PREPARE", asked.intent.action)
                    shadowOf(activity).receiveResult(asked.intent, result, null)
                }
                // Cancelling starts nothing, and OK starts the service.
                assertEquals(starts, shadowOf(app).nextStartedService != null)
            }
        }
    }
}
