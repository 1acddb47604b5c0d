/*
 * Opens PausedActivity for an app rule that is always paused and checks its two ways out. Snooze
 * stores a snooze so the app is allowed through, and the first button sends the user to the home
 * screen. Both close the activity.
 */
package dev.zallalia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PausedActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var paused: PausedActivity

    @Before
    fun open() {
        install(app, "com.games", "Games")
        FocusStore(app).save(FocusState(rules = listOf(Rule("1", "app", "com.games", "Games", true, true, null))))
        // The target extra names the paused package, and the activity is kept so the tests can
        // check that it is finishing.
        ActivityScenario.launch<PausedActivity>(Intent(app, PausedActivity::class.java).putExtra("target", "com.games"))
            .onActivity { paused = it }
    }

    @Test
    fun snoozeLetsTheAppThroughAndCloses() {
        // The message names the app by its installed label.
        compose.onNodeWithText("hold Games", substring = true).assertExists()
        // Blocked before the snooze, open right after it is saved.
        assertTrue(decision(FocusStore(app).load(), "com.games", "app").blocked)
        compose.onNodeWithText("Snooze").performClick()
        assertFalse(decision(FocusStore(app).load(), "com.games", "app").blocked)
        assertTrue(paused.isFinishing)
    }

    @Test
    fun firstButtonLeavesForTheHomeScreen() {
        // The first button starts the home screen in a new task.
        compose.onNodeWithText("לכיוון דף הבית").performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME) && home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(paused.isFinishing)
    }
}
