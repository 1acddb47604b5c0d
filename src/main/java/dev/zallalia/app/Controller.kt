package dev.zallalia.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf

class Controller(context: Context) {
    /**
     * FocusStore keeps no cache, so this instance and the service's monitor thread share state
     * only through preferences.
     */
    private val store = FocusStore(context)
    private val stateHolder = mutableStateOf(store.load())
    var state: FocusState
        get() = stateHolder.value
        private set(value) { stateHolder.value = value }

    fun edit(block: (FocusState) -> FocusState) {
        // Edits apply to the stored state, so usage and dismissals that the service saved are kept.
        // The state is reconciled before it is stored, so the saved copy and the Compose state
        // always match.
        state = reconcile(block(store.load()))
        store.save(state)
    }
}
