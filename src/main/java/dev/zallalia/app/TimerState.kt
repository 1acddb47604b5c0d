/*
 * Holds whether the focus timer runs, when it ends, and its length in minutes.
 */
package dev.zallalia.app

data class TimerState(val active: Boolean, val endsAt: Long?, val durationMin: Int)
