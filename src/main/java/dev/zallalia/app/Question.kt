/*
 * Pairs a name with an integer end value.
 */
package dev.zallalia.app

data class Question(
    val name: String,
    val end: Int
)
