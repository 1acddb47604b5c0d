/*
 * Foreground service that runs two loops. A tunnel thread answers DNS queries, refusing hosts of
 * blocked site rules and forwarding the rest upstream. A monitor thread records today's usage,
 * alerts on blocked foreground apps and posts a night reminder. Both threads read FocusState fresh
 * from FocusStore, so edits saved elsewhere apply on their next pass. The running flag is set
 * before either thread starts and cleared in onDestroy, which ends both loops.
 */
package dev.zallalia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class FocusService : VpnService() {
    private var vpn: ParcelFileDescriptor? = null
    private var upstream: DatagramSocket? = null
    private var running = false
    private var monitor: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first because a started foreground service must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notification("Zallalia is watching your list"))
        running = true
        // The vpn check stops a repeated start from building a second tunnel.
        if (intent?.getBooleanExtra(EXTRA_VPN, false) == true && vpn == null) startVpn()
        if (monitor?.isAlive != true) startMonitor()
        // After a restart by the system the intent is null, so only the monitor resumes and the
        // tunnel does not.
        return START_STICKY
    }

    override fun onRevoke() { stopSelf() }
    override fun onDestroy() {
        // Cleared first so both loops exit. Closing the descriptors makes blocked reads throw, and
        // the tunnel loop then breaks.
        running = false
        upstream?.close()
        vpn?.close()
        vpn = null
        super.onDestroy()
    }

    private fun startVpn() {
        // Only the fake DNS server address is routed into the tunnel.
        val iface = Builder()
            .setSession("Zallalia")
            .addAddress("10.20.0.2", 32)
            .addDnsServer("10.20.0.3")
            .addRoute("10.20.0.3", 32)
            .setMtu(1500)
            .setBlocking(true)
            .establish() ?: return
        vpn = iface
        // protect keeps forwarded queries out of the tunnel so they don't loop back into it. After
        // 2000 ms without a reply, forward gives up and the query is dropped.
        upstream = DatagramSocket().also { protect(it); it.soTimeout = 2000 }
        thread(name = "zallalia-dns") {
            val input = FileInputStream(iface.fileDescriptor)
            val output = FileOutputStream(iface.fileDescriptor)
            val packet = ByteArray(32767)
            while (running) {
                try {
                    val length = input.read(packet)
                    if (length <= 0) continue
                    // A null result from handleDns writes nothing, and the query goes unanswered.
                    output.write(handleDns(packet, length) ?: continue)
                } catch (_: Exception) { if (!running) break }
            }
        }
    }

    private fun startMonitor() {
        monitor = thread(name = "zallalia-usage") {
            var lastForeground: String? = null
            while (running) {
                try {
                    // Reloaded on each pass so edits saved by the app are seen.
                    val store = FocusStore(this)
                    var state = store.load()
                    val measured = usageToday(this)
                    if (measured.isNotEmpty()) {
                        val day = dayKey(System.currentTimeMillis())
                        // Measured counts replace those of the same package for today, so {a=5}
                        // plus {a=7, b=2} gives {a=7, b=2}.
                        state = state.copy(usage = state.usage + (day to ((state.usage[day] ?: emptyMap()) + measured)))
                        store.save(state)
                    }
                    val foreground = foregroundPackage(this)
                    // This app, launchers and an unknown foreground app all reset lastForeground,
                    // so reopening a blocked app alerts again.
                    if (foreground != null && foreground != packageName && !foreground.contains("launcher")) {
                        val decision = decision(state, foreground, "app")
                        // Posts one alert per newly blocked app. lastForeground changes only here
                        // or in the reset branch.
                        if (decision.blocked && foreground != lastForeground) {
                            lastForeground = foreground
                            // FLAG_UPDATE_CURRENT with the fixed request code replaces the target
                            // extra of any earlier pending intent.
                            val full = PendingIntent.getActivity(
                                this,
                                2,
                                Intent(this, PausedActivity::class.java).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    putExtra("target", foreground)
                                },
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            val notice = NotificationCompat.Builder(this, CHANNEL)
                                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                                .setContentTitle("Paused")
                                .setContentText(appLabel(this, foreground))
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_ALARM)
                                .setFullScreenIntent(full, true)
                                .setContentIntent(full)
                                .setAutoCancel(true)
                                .build()
                            getSystemService(NotificationManager::class.java).notify(2, notice)
                        }
                    } else lastForeground = null
                    if (nightShowing(state)) {
                        getSystemService(NotificationManager::class.java)
                            .notify(3, notification("Still up? Rest if you can."))
                        store.save(dismissNight(state))
                    }
                } catch (_: Exception) {}
                // Errors in a pass are ignored, and the loop retries after the 4000 ms sleep.
                Thread.sleep(4000)
            }
        }
    }

    /**
     * Reloads state on every query and keeps the targets of site rules whose current decision
     * blocks.
     */
    private fun blockedTargets(): Set<String> {
        val state = FocusStore(this).load()
        return state.rules.filter { it.kind == "site" && decision(state, it.target, "site").blocked }.map { it.target }.toSet()
    }

    // Answers IPv4/UDP queries to port 53: blocked hosts are refused locally, the rest forwarded upstream.
    private fun handleDns(packet: ByteArray, length: Int): ByteArray? {
        // 28 bytes is the smallest IPv4 header plus a UDP header. The checks also require version
        // 4 and protocol 17 (UDP).
        if (length < 28 || packet[0].toInt().ushr(4) != 4 || packet[9].toInt() and 255 != 17) return null
        // Header length is given in 32-bit words, so a first byte of 0x45 gives 5 × 4 = 20.
        val ip = (packet[0].toInt() and 15) * 4
        if (u16(packet, ip + 2) != 53) return null
        val dns = ip + 8
        // The question follows the 12-byte DNS header.
        val question = readQuestion(packet, dns + 12, length) ?: return null
        val response = if (blockedTargets().any { hostMatches(question.name, it) }) refuse(packet, dns, question.end)
            else forward(packet, dns, length) ?: return null
        return wrap(packet, ip, response)
    }

    /**
     * Sends only the DNS payload and blocks on the shared socket until a reply arrives or the
     * timeout passes. Replies longer than 1500 bytes are cut to the buffer size.
     */
    private fun forward(packet: ByteArray, dns: Int, length: Int): ByteArray? {
        val socket = upstream ?: return null
        val query = packet.copyOfRange(dns, length)
        return try {
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(dnsHost), dnsPort))
            val buffer = ByteArray(1500)
            val reply = DatagramPacket(buffer, buffer.size)
            socket.receive(reply)
            buffer.copyOf(reply.length)
        } catch (_: Exception) { null }
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Recreating an existing channel with the same id leaves it unchanged, so this call can
        // repeat for every notification.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Zallalia", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Zallalia")
            .setContentText(text)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val EXTRA_VPN = "vpn"
        // The upstream DNS server that forward() asks.
        var dnsHost = "1.1.1.1"
        /**
         * Both values are read at each forward call, so a change applies to the next query.
         */
        var dnsPort = 53
        private const val CHANNEL = "zallalia"
        private const val NOTIFICATION_ID = 1
    }
}
