/*
 * Persists the whole FocusState as one JSON string in private shared preferences and reconciles it
 * on every load. save applies asynchronously.
 */
package dev.zallalia.app

import android.content.Context

class FocusStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("zallalia", Context.MODE_PRIVATE)
    fun load(): FocusState = reconcile(parseState(prefs.getString(KEY, null)))
    fun save(state: FocusState) { prefs.edit().putString(KEY, state.toJson().toString()).apply() }
    companion object { private const val KEY = "state" }
}
