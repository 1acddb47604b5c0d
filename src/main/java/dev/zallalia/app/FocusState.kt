/*
 * Holds all persisted state: rules, schedules, timer, per-day usage, snoozes and settings. By
 * default there is one sleep schedule, days 0 to 6, from 22:30 to 07:00.
 */
package dev.zallalia.app

data class FocusState(
    val rules: List<Rule> = listOf(),
    val schedules: List<Schedule> = listOf(
        Schedule("sleep", "Sleep", (0..6).toList(), "22:30", "07:00", true)
    ),
    val timer: TimerState = TimerState(false, null, 25),
    val usage: Map<String, Map<String, Int>> = mapOf(),
    val snoozes: Map<String, Long> = mapOf(),
    val settings: Settings = Settings(),
    val protectionOn: Boolean = false
)
