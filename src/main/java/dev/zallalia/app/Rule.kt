/*
 * One block entry. The Block page creates it with kind "site" or "app" and a host or package as
 * target.
 */
package dev.zallalia.app

data class Rule(
    val id: String,
    val kind: String,
    val target: String,
    val label: String,
    val always: Boolean,
    val enabled: Boolean,
    val dailyLimitMin: Int?
)
