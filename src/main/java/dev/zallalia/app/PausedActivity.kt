/*
 * Shows a full-screen pause notice for the target named in the launching Intent's "target" extra,
 * with its name shown through appLabel. Close opens the home screen in a new task and finishes
 * this activity. Snooze adds that target, with an expiry five minutes from now, to the
 * Controller's snoozes and then finishes.
 */
package dev.zallalia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PausedScreen(name: String, onClose: () -> Unit, onSnooze: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Paused", style = MaterialTheme.typography.headlineLarge)
        Text("You asked Zallalia to hold $name. It opens again when the timer, schedule, or limit says so.", Modifier.padding(top = 8.dp, bottom = 20.dp))
        Button(onClick = onClose) { Text("לכיוון דף הבית") }
        Button(onClick = onSnooze, modifier = Modifier.padding(top = 8.dp)) { Text("Snooze") }
    }
}

class PausedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = intent.getStringExtra("target").orEmpty()
        setContent {
            PausedScreen(
                appLabel(this, target),
                onClose = {
                    startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                },
                onSnooze = {
                    Controller(this).edit { it.copy(snoozes = it.snoozes + (target to System.currentTimeMillis() + SNOOZE_MILLIS)) }
                    finish()
                }
            )
        }
    }

    /**
     * 5 × 60,000 ms is 300,000 ms, which is five minutes.
     */
    companion object { const val SNOOZE_MILLIS = 5 * 60_000L }
}
