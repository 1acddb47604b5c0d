/*
 * Unit tests for the pure focus logic, run against fixed local times without Android. They check
 * the order in which decision picks a reason, how time windows cross midnight, host cleanup, state
 * parsing with defaults, expiry of timers and snoozes, the night reminder's dismissal, usage
 * suggestions and minute formatting. The helpers at, off and site build the times, the disabled
 * Sleep schedule and the site rules that most tests share.
 */
package dev.zallalia.app

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FocusLogicTest {
    // Sunday 4 January 2026 at the given local time.
    private fun at(day: Int, hour: Int, minute: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, day, hour, minute) }.timeInMillis

    /**
     * Noon, which is outside the 22:30 to 07:00 window.
     */
    private val sunday = at(4, 12)
    /**
     * A Sleep schedule on all seven days that is switched off, so it never blocks unless a test
     * enables it.
     */
    private val off = listOf(Schedule("sleep", "Sleep", (0..6).toList(), "22:30", "07:00", false))
    private fun site(target: String, always: Boolean = false, limit: Int? = null, enabled: Boolean = true) =
        Rule(target, "site", target, target, always, enabled, limit)

    @Test
    fun decisionChecksSnoozeTimerLimitAlwaysThenSchedule() {
        // Always paused, with a 30-minute limit, which is 1800 seconds of use.
        val rule = site("example.com", always = true, limit = 30)
        val base = FocusState(rules = listOf(rule), schedules = off)
        assertEquals(Decision(true, "always"), decision(base, "example.com", "site", sunday))
        // A subdomain matches the rule, but a name that only ends in the same letters does not,
        // because the match must fall on a dot.
        assertTrue(decision(base, "a.example.com", "site", sunday).blocked)
        assertFalse(decision(base, "notexample.com", "site", sunday).blocked)
        // The kind must match too, so the same name asked as an app is open.
        assertFalse(decision(base, "example.com", "app", sunday).blocked)

        // 1800 seconds on m.example.com count toward example.com's 30-minute limit, and the limit
        // reason wins over always.
        val used = base.copy(usage = mapOf(dayKey(sunday) to mapOf("m.example.com" to 1800)))
        assertEquals("limit", decision(used, "example.com", "site", sunday).reason)
        // An active timer ending a minute later outranks the limit.
        val timed = used.copy(timer = TimerState(true, sunday + 60_000, 25))
        assertEquals("timer", decision(timed, "example.com", "site", sunday).reason)
        // A snooze on the rule's target unblocks its subdomain and wins over the timer, with no
        // reason given.
        val snoozed = timed.copy(snoozes = mapOf("example.com" to sunday + 60_000))
        assertEquals(Decision(false, null), decision(snoozed, "www.example.com", "site", sunday))

        // Only the enabled schedule can block here: at 23:00 the reason is its name, at noon it is
        // open, and a disabled rule stays open at any hour.
        val night = FocusState(rules = listOf(site("example.com")), schedules = off.map { it.copy(enabled = true) })
        assertEquals("Sleep", decision(night, "example.com", "site", at(4, 23)).reason)
        assertFalse(decision(night, "example.com", "site", sunday).blocked)
        assertFalse(decision(night.copy(rules = listOf(site("example.com", enabled = false))), "example.com", "site", at(4, 23)).blocked)
    }

    @Test
    fun windowActiveHandlesSameDayOvernightDaysAndEqualTimes() {
        assertTrue(windowActive(sunday, "09:00", "17:00", null))
        // The end time is exclusive.
        assertFalse(windowActive(at(4, 17), "09:00", "17:00", null))
        // Day list 0 covers a window that opens on the test's Sunday.
        assertTrue(windowActive(at(4, 23), "22:30", "07:00", listOf(0)))
        // After midnight on Monday the window belongs to Sunday.
        assertTrue(windowActive(at(5, 1), "22:30", "07:00", listOf(0)))
        // 01:00 on the same date belongs to the night before, whose day is not listed.
        assertFalse(windowActive(at(4, 1), "22:30", "07:00", listOf(0)))
        assertFalse(windowActive(at(4, 8), "22:30", "07:00", null))
        // Equal start and end make an empty window, not a full day.
        assertFalse(windowActive(sunday, "12:00", "12:00", null))
        // A time that doesn't parse as hours and minutes never matches.
        assertFalse(windowActive(sunday, "9am", "17:00", null))
    }

    @Test
    fun normalizeHostStripsSchemePortPathAndWww() {
        // Spaces, case, scheme, www, port, path, query and fragment are all removed.
        assertEquals("example.com", normalizeHost("  HTTPS://www.Example.com:8080/path?q=1#top "))
        assertEquals("news.example.org", normalizeHost("news.example.org"))
        assertNull(normalizeHost(""))
        // A name with a single label, or with spaces, is rejected.
        assertNull(normalizeHost("localhost"))
        assertNull(normalizeHost("not a host"))
    }

    @Test
    fun parseStateFallsBackToDefaultsAndRoundTrips() {
        assertEquals(defaultState(), parseState(null))
        assertEquals(defaultState(), parseState("{not json"))
        // A rule without an id makes the whole parse fall back to the defaults, not just that
        // rule.
        assertEquals(defaultState(), parseState("""{"rules":[{"target":"a.com"}]}"""))
        val partial = parseState("""{"rules":[{"id":"1","target":"a.com"}],"settings":{"suggestMinutes":10}}""")
        // Missing rule fields become kind site, label equal to target, not always, enabled and no
        // limit.
        assertEquals(Rule("1", "site", "a.com", "a.com", false, true, null), partial.rules.single())
        assertEquals(defaultState().schedules, partial.schedules)
        // Settings left out keep their defaults, while the one given is kept.
        assertEquals(Settings(suggestMinutes = 10), partial.settings)

        val state = FocusState(
            rules = listOf(site("a.com"), Rule("2", "app", "com.games", "Games", true, false, 20)),
            schedules = off,
            timer = TimerState(true, 1234L, 45),
            usage = mapOf("2026-01-04" to mapOf("com.games" to 90)),
            snoozes = mapOf("a.com" to 99L),
            settings = Settings(nightDismissedId = "2026-01-03"),
            protectionOn = true
        )
        // Every field written by toJson is read back equal.
        assertEquals(state, parseState(state.toJson().toString()))
    }

    @Test
    fun reconcileDropsExpiredSnoozesAndTimers() {
        val state = FocusState(timer = TimerState(true, sunday, 25), snoozes = mapOf("old" to sunday, "new" to sunday + 1))
        val result = reconcile(state, sunday)
        // A timer whose end equals now has expired: it stops and loses its end time but keeps its
        // 25 minutes.
        assertEquals(TimerState(false, null, 25), result.timer)
        // A snooze ending at now is dropped, while one a millisecond later stays.
        assertEquals(mapOf("new" to sunday + 1), result.snoozes)
        assertEquals(TimerState(true, sunday + 1, 25), reconcile(state.copy(timer = TimerState(true, sunday + 1, 25)), sunday).timer)
    }

    @Test
    fun nightDismissalCoversTheWholeNightOnly() {
        val state = FocusState()
        assertFalse(nightShowing(state, sunday))
        // The default night reminder shows at 23:00 but not at noon, unless nightReminder is off.
        assertTrue(nightShowing(state, at(4, 23)))
        assertFalse(nightShowing(state.copy(settings = state.settings.copy(nightReminder = false)), at(4, 23)))
        val dismissed = dismissNight(state, at(4, 23))
        // A dismissal at 23:00 still covers 01:00 the next morning.
        assertFalse(nightShowing(dismissed, at(5, 1)))
        // A dismissal made after midnight covers the rest of that night only, so the reminder
        // comes back at 23:00.
        assertTrue(nightShowing(dismissNight(state, at(5, 1)), at(5, 23)))
        assertFalse(nightShowing(dismissNight(state, at(5, 1)), at(5, 2)))
    }

    @Test
    fun suggestionsTakeUncoveredTargetsOverTheThreshold() {
        // m.b.com is covered by the enabled b.com rule, but the disabled e.com rule covers
        // nothing.
        val usage = mapOf("a.com" to 5000, "m.b.com" to 4000, "com.c" to 2700, "d.com" to 2699, "e.com" to 3000, "f.com" to 2800)
        val state = FocusState(
            rules = listOf(site("b.com"), site("e.com", enabled = false)),
            usage = mapOf(dayKey(sunday) to usage)
        )
        // With default settings 2800 seconds is kept and 2699 is dropped, sorted from most to
        // least used.
        assertEquals(listOf("a.com" to 5000, "e.com" to 3000, "f.com" to 2800), suggestions(state, sunday))
        // 60 minutes is 3600 seconds, so only 5000 stays.
        assertEquals(listOf("a.com" to 5000), suggestions(state.copy(settings = Settings(suggestMinutes = 60)), sunday))
    }

    @Test
    fun formatMinutesTruncatesToMinutes() {
        // Input is in seconds, and leftover seconds are dropped, so 59 gives 0m.
        assertEquals("0m", formatMinutes(59))
        assertEquals("45m", formatMinutes(2700))
        // Whole hours leave out the minutes, and 3725 seconds is 62 minutes, shown as 1h 2m.
        assertEquals("2h", formatMinutes(7200))
        assertEquals("1h 2m", formatMinutes(3725))
    }
}
