/*
 * A named time window with days, start and end text, and an on/off flag.
 */
package dev.zallalia.app

data class Schedule(
    val id: String,
    val name: String,
    val days: List<Int>,
    val start: String,
    val end: String,
    val enabled: Boolean
)
