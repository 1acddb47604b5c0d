/*
 * Night-quiet and suggestion preferences. Times are text such as 22:30, and defaults apply when a
 * value is omitted.
 */
package dev.zallalia.app

data class Settings(
    val nightStart: String = "22:30",
    val nightEnd: String = "07:00",
    val nightReminder: Boolean = true,
    val nightDismissedId: String = "",
    val suggestMinutes: Int = 45
)
