package dev.zallalia.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

// A state whose labels don't depend on the hour: the Sleep schedule off, no night reminder.
val quiet = FocusState(
    schedules = listOf(Schedule("sleep", "Sleep", (0..6).toList(), "22:30", "07:00", false)),
    settings = Settings(nightReminder = false)
)

fun install(context: Context, name: String, label: String) = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
    packageName = name
    applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
})
