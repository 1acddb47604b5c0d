/*
 * Builds the main screen in Compose: a four-tab scaffold whose pages read the Controller's state
 * and change it only through edit calls that map the current state to a modified copy. A counter
 * that advances once a second makes time-based text recompose, so the focus countdown and the
 * night-quiet time left keep moving. The bottom button first requests notification permission on
 * newer Android. It then gets VPN consent if needed and, once consent is held, starts FocusService
 * with the VPN extra set. Rules, schedules and the timer are replaced by copies and never changed
 * in place.
 */
package dev.zallalia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entire UI is the Zallalia composable; no XML layout is inflated.
        setContent { ZallaliaApp() }
    }
}

/**
 * Blue is the accent colour and Canvas is the page background. Both feed the light colour scheme
 * below.
 */
private val Blue = Color(0xFF007AFF)
private val Canvas = Color(0xFFF2F2F7)

@Composable
fun ZallaliaApp() {
    val context = LocalContext.current
    // remember keeps one Controller for the life of this composition. It is given the application
    // context, not the Activity.
    val controller = remember { Controller(context.applicationContext) }
    // tab selects the page. 0, 1 and 2 are Today, Block and Focus, and any other value falls to
    // the Night page.
    var tab by remember { mutableIntStateOf(0) }
    // The effect below is keyed on Unit. It starts once and is cancelled when ZallaliaApp leaves
    // the composition, which stops the counter with it.
    var tick by remember { mutableIntStateOf(0) }
    // Ticks once a second so time-based labels refresh
    LaunchedEffect(Unit) { while (true) { delay(1_000); tick += 1 } }

    // The callback is empty, so the user's answer never decides whether protection starts.
    val notifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Receives the result of the system VPN consent screen. Only RESULT_OK starts protection; a
    // cancel leaves everything unchanged.
    val vpn = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            startProtection(context)
        }
    }

    val colors = lightColorScheme(
        primary = Blue,
        background = Canvas,
        surface = Color.White
    )
    MaterialTheme(colorScheme = colors) {
        Scaffold(
            containerColor = Canvas,
            bottomBar = {
                NavigationBar {
                    // The positional arguments are selected, onClick and icon. The glyph text
                    // serves as the icon.
                    NavigationBarItem(tab == 0, { tab = 0 }, { Text("⌁") }, label = { Text("Today") })
                    NavigationBarItem(tab == 1, { tab = 1 }, { Text("＋") }, label = { Text("Block") })
                    NavigationBarItem(tab == 2, { tab = 2 }, { Text("◷") }, label = { Text("Focus") })
                    NavigationBarItem(tab == 3, { tab = 3 }, { Text("☾") }, label = { Text("Night") })
                }
            }
        ) { padding ->
            Column(
                modifier = Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Zallalia", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
                when (tab) {
                    // The Today page's example callback only switches to the Block tab. It does
                    // not create a rule itself.
                    0 -> TodayPage(controller.state) { tab = 1 }
                    1 -> BlockPage(controller)
                    // tick is passed in so that TimerPage reads it and recomposes every second.
                    2 -> TimerPage(controller, tick)
                    else -> SchedulePage(controller)
                }
                // Order matters here. On API 33 and later the notification request is launched
                // first, since POST_NOTIFICATIONS is a runtime permission there.
                // VpnService.prepare returns null when consent is already held, and then the
                // service starts at once. Otherwise its Intent is launched, and startProtection
                // runs later from the result callback.
                Button(
                    onClick = {
                        if (Build.VERSION.SDK_INT >= 33) {
                            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        val consent = VpnService.prepare(context)
                        if (consent == null) startProtection(context) else vpn.launch(consent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp)
                ) { Text(protectionLabel(controller.state)) }
            }
        }
    }
}

/**
 * ContextCompat uses startForegroundService on Android 8 and later, and plain startService before
 * that. On the newer versions, the started service is expected to call startForeground promptly.
 */
private fun startProtection(context: Context) {
    ContextCompat.startForegroundService(
        context,
        Intent(context, FocusService::class.java).putExtra(FocusService.EXTRA_VPN, true)
    )
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(16.dp)
    ) {
        content()
    }
}

@Composable
private fun TodayPage(state: FocusState, onExample: () -> Unit) {
    // Looks up today's per-target usage under dayKey of the current time. With no entry for today,
    // orEmpty gives an empty map and total becomes 0.
    val usage = state.usage[dayKey(System.currentTimeMillis())].orEmpty()
    val total = usage.values.sum()
    Card {
        Text(formatMinutes(total), fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Text(protectionLabel(state), Modifier.padding(top = 4.dp), color = Blue)
    }
    // Each suggested pair of target and seconds gets its own card.
    suggestions(state).forEach { (target, seconds) ->
        Card {
            Text(target, fontWeight = FontWeight.SemiBold)
            Text("${formatMinutes(seconds)} today. This one is pulling you back.")
        }
    }
    // With no usage today, a shortcut to the Block tab is offered. Otherwise at most the six
    // largest entries are listed, so with eight targets the two smallest are hidden.
    if (usage.isEmpty()) {
        TextButton(onClick = onExample) { Text("Add an example block") }
    } else {
        usage.entries.sortedByDescending { it.value }.take(6).forEach { (target, seconds) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(target, Modifier.weight(1f))
                Text(formatMinutes(seconds))
            }
        }
    }
    if (nightShowing(state)) {
        Card {
            Text("☾ Night quiet", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // left is a count of minutes. For example, 125 is shown as "2 h 5 min until 07:00".
            val left = minutesUntil(System.currentTimeMillis(), state.settings.nightEnd)
            Text("${left / 60} h ${left % 60} min until ${state.settings.nightEnd}")
        }
    }
}

@Composable
private fun BlockPage(controller: Controller) {
    val context = LocalContext.current
    var input by remember { mutableStateOf("") }
    TextField(
        value = input,
        onValueChange = { input = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Website or app") },
        singleLine = true
    )
    // The trimmed input counts as an app only if PackageManager finds an installed application by
    // that exact name. Otherwise it goes through normalizeHost, and a null result ends the click
    // with nothing added and the text kept. A new rule is enabled, not always, has no daily limit,
    // and is placed first.
    Button(
        onClick = {
            val app = input.trim().takeIf { runCatching { context.packageManager.getApplicationInfo(it, 0) }.isSuccess }
            val host = app ?: normalizeHost(input) ?: return@Button
            controller.edit { state ->
                val rule = if (app == null) Rule(newId(), "site", host, host, false, true, null)
                    else Rule(newId(), "app", app, appLabel(context, app), false, true, null)
                // When an app matched, host holds the package name. The filter therefore drops any
                // older rule with the same target of either kind, so adding the same site twice
                // leaves one rule, now at the top.
                state.copy(rules = listOf(rule) + state.rules.filterNot { it.target == host })
            }
            input = ""
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Add") }

    // Each rule's status comes from decision for its target and kind: "Paused" while it is
    // currently blocked.
    controller.state.rules.forEach { rule ->
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(rule.label, fontWeight = FontWeight.Medium)
                    Text(
                        if (decision(controller.state, rule.target, rule.kind).blocked) "Paused"
                        else "Open until a schedule",
                        color = Color(0x993C3C43),
                        fontSize = 13.sp
                    )
                }
                // The switch copies only the rule whose id matches, leaving every other rule as it
                // was.
                Switch(
                    checked = rule.enabled,
                    onCheckedChange = { enabled ->
                        controller.edit { state ->
                            state.copy(rules = state.rules.map { if (it.id == rule.id) it.copy(enabled = enabled) else it })
                        }
                    }
                )
            }
            // Flips always on the matching rule. The label names the action, so a rule with always
            // set shows "Unlock".
            TextButton(
                onClick = {
                    controller.edit { state ->
                        state.copy(rules = state.rules.map { if (it.id == rule.id) it.copy(always = !it.always) else it })
                    }
                }
            ) { Text(if (rule.always) "Unlock" else "Always") }
        }
    }
}

@Composable
private fun TimerPage(controller: Controller, tick: Int) {
    // Reading tick makes the countdown recompose every second
    val now = if (tick >= 0) System.currentTimeMillis() else 0L
    // Counts the seconds left until endsAt, floored at 0 once that time has passed. Without
    // endsAt, the full duration is shown: 25 minutes gives 1500 seconds.
    val seconds = controller.state.timer.endsAt
        ?.let { ((it - now) / 1_000).coerceAtLeast(0) }
        ?: controller.state.timer.durationMin * 60L

    Card {
        Text(if (controller.state.timer.active) "Focus" else "Ready", color = Blue)
        // Minutes, then seconds padded to two digits, so 65 seconds reads "1:05".
        Text(
            "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",
            fontSize = 48.sp,
            fontWeight = FontWeight.Bold
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The presets are disabled while the timer is active, so a running countdown keeps its
        // duration.
        listOf(15, 25, 45, 60).forEach { minutes ->
            TextButton(
                onClick = { controller.edit { it.copy(timer = it.timer.copy(durationMin = minutes)) } },
                enabled = !controller.state.timer.active
            ) { Text("${minutes}m") }
        }
    }
    // Stopping clears endsAt, so the display falls back to the full preset. Starting sets endsAt
    // to now plus durationMin times 60,000 ms.
    Button(
        onClick = {
            controller.edit { state ->
                if (state.timer.active) {
                    state.copy(timer = state.timer.copy(active = false, endsAt = null))
                } else {
                    state.copy(timer = state.timer.copy(active = true, endsAt = System.currentTimeMillis() + state.timer.durationMin * 60_000))
                }
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text(if (controller.state.timer.active) "End focus" else "Start focus") }
}

@Composable
private fun SchedulePage(controller: Controller) {
    // Lists every schedule with its start and end text as stored. Its switch toggles enabled only
    // on the schedule with the matching id.
    controller.state.schedules.forEach { schedule ->
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(schedule.name, fontWeight = FontWeight.SemiBold)
                    Text("${schedule.start} – ${schedule.end}", color = Color(0x993C3C43))
                }
                Switch(
                    checked = schedule.enabled,
                    onCheckedChange = { enabled ->
                        controller.edit { state ->
                            state.copy(schedules = state.schedules.map { if (it.id == schedule.id) it.copy(enabled = enabled) else it })
                        }
                    }
                )
            }
        }
    }
    Text("Sleep pauses the list overnight, then unlocks in the morning. Turn it off any time.", color = Color(0x993C3C43))
}
