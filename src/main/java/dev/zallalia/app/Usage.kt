/*
 * Reads the device's usage statistics. It totals each package's foreground seconds since local
 * midnight, finds the app most recently brought to the front, and turns a package name into its
 * label. The three functions don't depend on each other, and each one queries the system when it
 * is called.
 */
package dev.zallalia.app

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import java.util.Calendar

fun usageToday(context: Context): Map<String, Int> {
    // Local midnight of the current day, so the total starts at zero at the start of each local
    // day.
    val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // Milliseconds are truncated to whole seconds, so 1999 ms counts as 1, and packages with under
    // one second are left out of the map.
    return context.getSystemService(UsageStatsManager::class.java)
        .queryAndAggregateUsageStats(midnight, System.currentTimeMillis())
        .mapValues { (it.value.totalTimeInForeground / 1000).toInt() }
        .filterValues { it > 0 }
}

fun foregroundPackage(context: Context): String? {
    val now = System.currentTimeMillis()
    // Only the last minute is searched, so an app resumed longer ago than that gives null even if
    // it is still on screen.
    val events = context.getSystemService(UsageStatsManager::class.java).queryEvents(now - 60_000, now)
    // A single event object is refilled by each getNextEvent call, so only its current fields are
    // read inside the loop.
    val event = UsageEvents.Event()
    var latest: String? = null
    while (events.hasNextEvent()) {
        events.getNextEvent(event)
        // Events come in time order, so the last resume in the window wins.
        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) latest = event.packageName
    }
    return latest
}

/**
 * A package that isn't installed falls back to its own name instead of throwing.
 */
fun appLabel(context: Context, packageName: String): String = try {
    val manager = context.packageManager
    manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString()
} catch (_: PackageManager.NameNotFoundException) { packageName }
