/*
 * Decides whether a site or app target is paused right now, using the rules, snoozes, focus timer,
 * daily usage limits and weekly schedules held in FocusState. Times are "HH:MM" strings turned
 * into minutes since midnight and checked against the device's local calendar. Usage is keyed by a
 * local day string from dayKey, then by target, with values in seconds. The state persists through
 * toJson and parseState, and parseState falls back to defaults on blank or malformed input.
 */
package dev.zallalia.app

import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun defaultState() = FocusState()

fun normalizeHost(input: String): String? {
    var value = input.trim().lowercase()
    if (value.isEmpty()) return null
    value = Regex("^[a-z]+://").replace(value, "")
    value = value.substringBefore("/").substringBefore("?").substringBefore("#")
    value = Regex(":\\d+$").replace(value, "")
    if (value.startsWith("www.")) value = value.removePrefix("www.")
    if (!value.matches(Regex("^[a-z0-9.-]+\\.[a-z]{2,}$"))) return null
    return value
}

/**
 * Matches the rule host itself or any subdomain on a dot boundary, so "m.example.com" matches
 * "example.com" but "notexample.com" does not.
 */
fun hostMatches(host: String, ruleHost: String): Boolean {
    val h = host.lowercase().removePrefix("www.")
    val r = ruleHost.lowercase().removePrefix("www.")
    return h == r || h.endsWith(".$r")
}

/**
 * Converts "07:30" to 450; wrong part counts, non-numbers or out-of-range values give null.
 */
private fun clock(value: String): Int? {
    val parts = value.split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}

/**
 * Day numbers run 0 for Sunday to 6 for Saturday, and null days means every day. The end minute is
 * exclusive, and an unparseable time or equal start and end never matches.
 */
fun windowActive(now: Long, start: String, end: String, days: List<Int>?): Boolean {
    val startMin = clock(start) ?: return false
    val endMin = clock(end) ?: return false
    if (startMin == endMin) return false
    val calendar = Calendar.getInstance().apply { timeInMillis = now }
    val day = calendar.get(Calendar.DAY_OF_WEEK) - 1
    val mins = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    return if (startMin < endMin) {
        allowedOn(days, day) && mins in startMin until endMin
    } else {
        // Overnight window: the part after midnight belongs to the previous day
        when {
            mins >= startMin -> allowedOn(days, day)
            // With a 22:30 to 07:00 window limited to day 5, Saturday at 01:00 gives mins 60 <
            // 420, and (6 + 6) % 7 = 5, so it still counts as Friday's window.
            mins < endMin -> allowedOn(days, (day + 6) % 7)
            else -> false
        }
    }
}

private fun allowedOn(days: List<Int>?, dayNum: Int): Boolean = days == null || dayNum in days

fun minutesUntil(now: Long, end: String): Int {
    val calendar = Calendar.getInstance().apply { timeInMillis = now }
    val mins = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    // At 22:00 with end "07:00": (420 - 1320 + 1440) % 1440 = 540 minutes. An unparseable end
    // yields 0.
    return ((clock(end) ?: mins) - mins + 1440) % 1440
}

/**
 * Zero-padded year-month-day in local time; Calendar months start at 0, hence the +1. These
 * strings key the usage map.
 */
fun dayKey(now: Long): String {
    val calendar = Calendar.getInstance().apply { timeInMillis = now }
    return "%04d-%02d-%02d".format(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH)
    )
}

/**
 * Drops snoozes whose expiry is at or before now and switches off a timer whose end has passed; an
 * active timer with a null end stays active.
 */
fun reconcile(state: FocusState, now: Long = System.currentTimeMillis()): FocusState {
    val snoozes = state.snoozes.filterValues { it > now }
    val timer = if (state.timer.active && state.timer.endsAt.let { it != null && it <= now })
        state.timer.copy(active = false, endsAt = null) else state.timer
    return state.copy(timer = timer, snoozes = snoozes)
}

/**
 * Only the first enabled rule of the given kind that matches counts; sites match by host suffix,
 * other kinds exactly. The checks then run in priority order: snooze on that rule's target allows,
 * then a running timer, the daily limit, an always rule, and finally the first active enabled
 * schedule, whose name becomes the reason.
 */
fun decision(state: FocusState, target: String, kind: String, now: Long = System.currentTimeMillis()): Decision {
    val rule = state.rules.firstOrNull {
        it.enabled && it.kind == kind && if (kind == "site") hostMatches(target, it.target) else it.target == target
    } ?: return Decision(false, null)
    if ((state.snoozes[rule.target] ?: 0L) > now) return Decision(false, null)
    if (state.timer.active && (state.timer.endsAt ?: 0L) > now) return Decision(true, "timer")
    val limit = rule.dailyLimitMin
    if (limit != null && limit > 0) {
        // Usage is stored in seconds and the limit in minutes, so a 30-minute limit is reached at
        // 1800 seconds; for sites, time on subdomains adds to the total.
        val usage = state.usage[dayKey(now)] ?: emptyMap()
        val used = usage.entries
            .filter { if (kind == "site") hostMatches(it.key, rule.target) else it.key == rule.target }
            .sumOf { it.value }
        if (used >= limit * 60) return Decision(true, "limit")
    }
    if (rule.always) return Decision(true, "always")
    val schedule = state.schedules.firstOrNull { it.enabled && windowActive(now, it.start, it.end, it.days) }
    if (schedule != null) return Decision(true, schedule.name)
    return Decision(false, null)
}

/**
 * Follows the same priority as decision but without any target: a running timer, then the first
 * active schedule, then any enabled always rule.
 */
fun protectionLabel(state: FocusState, now: Long = System.currentTimeMillis()): String = when {
    state.timer.active && (state.timer.endsAt ?: 0L) > now -> "Focus is on"
    state.schedules.any { it.enabled && windowActive(now, it.start, it.end, it.days) } ->
        "${state.schedules.first { it.enabled && windowActive(now, it.start, it.end, it.days) }.name} is on"
    state.rules.any { it.enabled && it.always } -> "Always-on pauses are active"
    else -> "Nothing is pausing right now"
}

/**
 * Picks today's targets with at least suggestMinutes of use that no enabled rule covers, by exact
 * match or host suffix whatever the rule kind, and keeps the top three by seconds.
 */
fun suggestions(state: FocusState, now: Long = System.currentTimeMillis()): List<Pair<String, Int>> {
    val today = state.usage[dayKey(now)] ?: emptyMap()
    val threshold = state.settings.suggestMinutes * 60
    return today.entries
        .filter { it.value >= threshold && state.rules.none { rule -> rule.enabled && (rule.target == it.key || hostMatches(it.key, rule.target)) } }
        .sortedByDescending { it.value }
        .take(3)
        .map { it.key to it.value }
}

/**
 * Shown inside the night window unless the stored dismissal id equals the current night's id.
 */
fun nightShowing(state: FocusState, now: Long = System.currentTimeMillis()): Boolean =
    state.settings.nightReminder
        && windowActive(now, state.settings.nightStart, state.settings.nightEnd, null)
        && state.settings.nightDismissedId != nightId(now, state.settings.nightStart, state.settings.nightEnd)

/**
 * Storing the current night's id keeps the reminder hidden until the next night's window starts.
 */
fun dismissNight(state: FocusState, now: Long = System.currentTimeMillis()): FocusState =
    state.copy(settings = state.settings.copy(nightDismissedId = nightId(now, state.settings.nightStart, state.settings.nightEnd)))

// Identifies a night by the day on which its window started
private fun nightId(now: Long, start: String, end: String): String {
    // Unparseable times fall back to today's key.
    val startMin = clock(start) ?: return dayKey(now)
    val endMin = clock(end) ?: return dayKey(now)
    val calendar = Calendar.getInstance().apply { timeInMillis = now }
    val mins = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    // For a 22:30 to 07:00 window at 02:00, the key moves back one day, so the hours after
    // midnight share the evening's id.
    if (startMin > endMin && mins < endMin) calendar.add(Calendar.DAY_OF_MONTH, -1)
    return dayKey(calendar.timeInMillis)
}

/**
 * Null optional values are written as JSONObject.NULL so the isNull checks in parseState read them
 * back as null.
 */
fun FocusState.toJson(): JSONObject = JSONObject().apply {
    put("rules", JSONArray().apply {
        rules.forEach { rule ->
            put(JSONObject().apply {
                put("id", rule.id)
                put("kind", rule.kind)
                put("target", rule.target)
                put("label", rule.label)
                put("always", rule.always)
                put("enabled", rule.enabled)
                put("dailyLimitMin", rule.dailyLimitMin ?: JSONObject.NULL)
            })
        }
    })
    put("schedules", JSONArray().apply {
        schedules.forEach { schedule ->
            put(JSONObject().apply {
                put("id", schedule.id)
                put("name", schedule.name)
                put("days", JSONArray(schedule.days))
                put("start", schedule.start)
                put("end", schedule.end)
                put("enabled", schedule.enabled)
            })
        }
    })
    put("timer", JSONObject().apply {
        put("active", timer.active)
        put("endsAt", timer.endsAt ?: JSONObject.NULL)
        put("durationMin", timer.durationMin)
    })
    // Nested as day key, then target, then seconds.
    put("usage", JSONObject().apply {
        usage.forEach { (day, map) ->
            put(day, JSONObject().apply { map.forEach { (target, secs) -> put(target, secs) } })
        }
    })
    put("snoozes", JSONObject().apply {
        snoozes.forEach { (target, until) -> put(target, until) }
    })
    put("settings", JSONObject().apply {
        put("nightStart", settings.nightStart)
        put("nightEnd", settings.nightEnd)
        put("nightReminder", settings.nightReminder)
        put("nightDismissedId", settings.nightDismissedId)
        put("suggestMinutes", settings.suggestMinutes)
    })
    put("protectionOn", protectionOn)
}

/**
 * Missing optional fields get defaults, but a missing required field such as a rule's id or
 * target, or a schedule's name, start or end, throws and discards the whole state in favour of
 * defaultState().
 */
fun parseState(raw: String?): FocusState {
    if (raw.isNullOrBlank()) return defaultState()
    return try {
        val json = JSONObject(raw)
        val rules = json.optJSONArray("rules")?.let { array ->
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                Rule(
                    id = item.getString("id"),
                    kind = item.optString("kind", "site"),
                    target = item.getString("target"),
                    label = item.optString("label", item.getString("target")),
                    always = item.optBoolean("always"),
                    enabled = item.optBoolean("enabled", true),
                    dailyLimitMin = if (item.isNull("dailyLimitMin")) null else item.optInt("dailyLimitMin")
                )
            }
        } ?: emptyList()
        val schedules = json.optJSONArray("schedules")?.let { array ->
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                val daysJson = item.optJSONArray("days") ?: JSONArray()
                Schedule(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    days = (0 until daysJson.length()).map { day -> daysJson.getInt(day) },
                    start = item.getString("start"),
                    end = item.getString("end"),
                    enabled = item.optBoolean("enabled", true)
                )
            }
        } ?: emptyList()
        val timerJson = json.optJSONObject("timer")
        val timer = TimerState(
            active = timerJson?.optBoolean("active") ?: false,
            endsAt = if (timerJson == null || timerJson.isNull("endsAt")) null else timerJson.optLong("endsAt"),
            durationMin = timerJson?.optInt("durationMin", 25) ?: 25
        )
        val usage = mutableMapOf<String, Map<String, Int>>()
        json.optJSONObject("usage")?.also { usageJson ->
            usageJson.keys().forEach { day ->
                val dayJson = usageJson.optJSONObject(day) ?: JSONObject()
                usage[day] = mutableMapOf<String, Int>().apply {
                    dayJson.keys().forEach { target -> put(target, dayJson.optInt(target)) }
                }
            }
        }
        val snoozes = mutableMapOf<String, Long>()
        json.optJSONObject("snoozes")?.also { snoozesJson ->
            snoozesJson.keys().forEach { target -> snoozes[target] = snoozesJson.optLong(target) }
        }
        val settingsJson = json.optJSONObject("settings")
        val settings = Settings(
            nightStart = settingsJson?.optString("nightStart", "22:30") ?: "22:30",
            nightEnd = settingsJson?.optString("nightEnd", "07:00") ?: "07:00",
            nightReminder = settingsJson?.optBoolean("nightReminder", true) ?: true,
            nightDismissedId = settingsJson?.optString("nightDismissedId", "") ?: "",
            suggestMinutes = settingsJson?.optInt("suggestMinutes", 45) ?: 45
        )
        FocusState(
            rules = rules,
            schedules = if (schedules.isEmpty()) defaultState().schedules else schedules,
            timer = timer,
            usage = usage,
            snoozes = snoozes,
            settings = settings,
            protectionOn = json.optBoolean("protectionOn", false)
        )
    } catch (_: Exception) {
        defaultState()
    }
}

fun newId(): String = UUID.randomUUID().toString()

/**
 * Seconds are truncated to whole minutes: 3720 gives "1h 2m", 3600 gives "1h", and 59 gives "0m".
 */
fun formatMinutes(seconds: Int): String {
    val minutes = seconds / 60
    val hours = minutes / 60
    val rest = minutes % 60
    return when {
        hours <= 0 -> "${rest}m"
        rest == 0 -> "${hours}h"
        else -> "${hours}h ${rest}m"
    }
}
