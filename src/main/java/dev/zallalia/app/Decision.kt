/*
 * Result of a blocking check: whether to block, plus an optional reason.
 */
package dev.zallalia.app

data class Decision(val blocked: Boolean, val reason: String?)
