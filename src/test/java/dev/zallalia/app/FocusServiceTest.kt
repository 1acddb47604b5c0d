/*
 * Robolectric tests that run FocusService on a saved state and read what it does. With the vpn
 * extra, queries go through a tunnel file from ShadowTunnelBuilder. A paused name gets a reply
 * with a zero address, and any other name is sent on to a local UDP responder. Without the vpn
 * extra, the packet filter is called by reflection, and the usage monitor is checked through its
 * stored usage, its notifications and its thread count. Each test starts at most one service
 * controller, which stop destroys.
 */
package dev.zallalia.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Calendar
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelService::class])
class FocusServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Kept so that stop can destroy whichever service the test started.
     */
    private var service: ServiceController<FocusService>? = null

    @After
    fun stop() { service?.destroy() }

    /**
     * The state is saved before the service is built, so it is already stored when startCommand
     * runs, here with flags 0 and start id 1.
     */
    private fun start(state: FocusState, vpn: Boolean): FocusService {
        FocusStore(app).save(state)
        service = Robolectric.buildService(FocusService::class.java, Intent().putExtra(FocusService.EXTRA_VPN, vpn)).create().startCommand(0, 1)
        return service!!.get()
    }

    /**
     * Polls every 20 ms for up to five seconds, then asserts once more, so a timeout fails the
     * test instead of hanging.
     */
    private fun waitFor(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!check() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(check())
    }

    // An IPv4/UDP query from 10.20.0.2:40000 to 10.20.0.3:53 for an A record.
    private fun query(host: String, protocol: Int = 17, port: Int = 53): ByteArray {
        // DNS header with id 0x1234, recursion desired and one question, then length-prefixed
        // labels, a zero end byte, and type A, class IN.
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            host.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        // A 20-byte IPv4 header plus an 8-byte UDP header come before the DNS payload.
        val length = 28 + dns.size
        // 0x45 means IPv4 with a 20-byte header. TTL is 64, and the header checksum is left zero.
        // The destination port and UDP length are written as single low bytes, so ports stay under
        // 256 and names stay short.
        return byteArrayOf(0x45, 0, (length shr 8).toByte(), length.toByte(), 0, 0, 0, 0, 64, protocol.toByte(), 0, 0,
            10, 20, 0, 2, 10, 20, 0, 3, (40000 shr 8).toByte(), 40000.toByte(), 0, port.toByte(),
            0, (8 + dns.size).toByte(), 0, 0) + dns
    }

    // Writes the query into the tunnel, starts the service with the vpn extra and returns its reply.
    private fun ask(query: ByteArray, state: FocusState): ByteArray {
        // The query sits at the start of the file, and the service appends its reply after it.
        ShadowTunnelBuilder.device = File.createTempFile("tunnel", ".bin").apply { deleteOnExit(); writeBytes(query) }
        start(state, vpn = true)
        waitFor { ShadowTunnelBuilder.device.length() > query.size }
        // A short pause after the file first grows, so the reply can finish being written before
        // it is read.
        Thread.sleep(50)
        val reply = ShadowTunnelBuilder.device.readBytes().copyOfRange(query.size, ShadowTunnelBuilder.device.length().toInt())
        // Swapped addresses and ports, and a header whose checksum adds up.
        assertArrayEquals(query.copyOfRange(16, 20) + query.copyOfRange(12, 16), reply.copyOfRange(12, 20))
        assertArrayEquals(query.copyOfRange(22, 24) + query.copyOfRange(20, 22), reply.copyOfRange(20, 24))
        // The IP total length field must equal the reply's real size.
        assertEquals(reply.size, u16(reply, 2))
        // The ten header words, checksum included, add up to 0xFFFF after one carry fold when the
        // checksum is right.
        assertEquals(0xFFFF, (0 until 20 step 2).sumOf { u16(reply, it) }.let { (it and 0xFFFF) + (it ushr 16) })
        // Removes the 20-byte IP and 8-byte UDP headers, leaving the DNS payload.
        return reply.copyOfRange(28, reply.size)
    }

    @Test
    fun serviceRunsInTheForegroundAndAnswersPausedSitesWithZeros() {
        val query = query("ads.example.com")
        // ads.example.com falls under the always-paused example.com rule.
        val dns = ask(query, quiet.copy(rules = listOf(Rule("1", "site", "example.com", "example.com", true, true, null))))
        val notice = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Zallalia is watching your list", notice.extras.getString(Notification.EXTRA_TEXT))
        // The reply keeps the query's id.
        assertArrayEquals(query.copyOfRange(28, 30), dns.copyOfRange(0, 2))
        // Bytes 6 and 7 hold the answer count, which is one.
        assertEquals(1, u16(dns, 6))
        // Query offset 40 is 28 header bytes plus the 12-byte DNS header, so the question section
        // is sent back unchanged.
        assertArrayEquals(query.copyOfRange(40, query.size), dns.copyOfRange(12, query.size - 28))
        // The answer's last four bytes are the address 0.0.0.0.
        assertArrayEquals(ByteArray(4), dns.copyOfRange(dns.size - 4, dns.size))
    }

    @Test
    fun otherQueriesGoToTheUpstreamServer() {
        // Port 0 binds any free loopback port, and the service is pointed at it.
        val responder = DatagramSocket(0, InetAddress.getLoopbackAddress())
        FocusService.dnsHost = "127.0.0.1"
        FocusService.dnsPort = responder.localPort
        // A canned answer with the query's id. The service must return it byte for byte, including
        // the trailing bytes.
        val answer = byteArrayOf(0x12, 0x34, -127, -128, 0, 1, 0, 1, 0, 0, 0, 0, 7, 7, 7)
        val asked = ByteArray(512)
        // Takes one datagram and answers it at the address it came from.
        thread {
            val packet = DatagramPacket(asked, asked.size)
            responder.receive(packet)
            responder.send(DatagramPacket(answer, answer.size, packet.socketAddress))
        }
        try {
            val query = query("other.org")
            assertArrayEquals(answer, ask(query, quiet.copy(rules = listOf(Rule("1", "site", "example.com", "example.com", true, true, null)))))
            // The upstream server receives exactly the query's DNS payload.
            assertArrayEquals(query.copyOfRange(28, query.size), asked.copyOf(query.size - 28))
        } finally { responder.close() }
    }

    @Test
    fun packetRulesRejectWhatTheFilterCannotRead() {
        val name = byteArrayOf(3, 'w'.code.toByte(), 'w'.code.toByte(), 'w'.code.toByte(), 0, 0, 1, 0, 1)
        // The zero end byte is at 4, and four bytes of type and class follow, so the question ends
        // at 9.
        assertEquals(Question("www", 9), readQuestion(name, 0, name.size))
        // A limit of 7 cuts into type and class.
        assertNull(readQuestion(name, 0, 7))
        // The three-byte label would run past a limit of 3.
        assertNull(readQuestion(name, 0, 3))
        // 0xC0 has both top bits set, so it is a compression pointer and is rejected.
        assertNull(readQuestion(byteArrayOf(-64, 12, 0, 1, 0, 1), 0, 6))

        // handleDns is private, so it is reached by reflection with a packet and its length.
        val filter = FocusService::class.java.getDeclaredMethod("handleDns", ByteArray::class.java, Int::class.java).apply { isAccessible = true }
        val focus = start(quiet.copy(rules = listOf(Rule("1", "site", "example.com", "example.com", true, true, null))), vpn = false)
        // TCP queries and UDP to any port but 53 get no reply.
        listOf(query("example.com", protocol = 6), query("example.com", port = 54)).forEach {
            assertNull(filter.invoke(focus, it, it.size))
        }
        assertTrue(filter.invoke(focus, query("example.com"), query("example.com").size) != null)
    }

    /**
     * Adds both a usage total and a resume event at now, so the same package shows up in the usage
     * totals and as the foreground app.
     */
    private fun usage(name: String, seconds: Long) {
        val now = System.currentTimeMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName(name).setTotalTimeInForeground(seconds * 1000).setFirstTimeStamp(now).setLastTimeStamp(now).build())
        usage.addEvent(name, now, UsageEvents.Event.ACTIVITY_RESUMED)
    }

    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun monitorStoresUsageAndPausesTheForegroundApp() {
        install(app, "com.games", "Games")
        usage("com.games", 600)
        start(quiet.copy(rules = listOf(Rule("1", "app", "com.games", "Games", true, true, null))), vpn = false)
        // Notification 2 is the paused notice, posted once the monitor sees the blocked app in
        // front.
        waitFor { notices().getNotification(2) != null }
        // Usage is stored in seconds under today's day key.
        assertEquals(600, FocusStore(app).load().usage[dayKey(System.currentTimeMillis())]?.get("com.games"))
        val notice = notices().getNotification(2)
        assertEquals("Paused", notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Games", notice.extras.getString(Notification.EXTRA_TEXT))
        // Its full-screen intent opens PausedActivity with the blocked package as target.
        val opens = shadowOf(notice.fullScreenIntent).savedIntent
        assertEquals(ComponentName(app, PausedActivity::class.java), opens.component)
        assertEquals("com.games", opens.getStringExtra("target"))
    }

    @Test
    fun aSecondStartCommandKeepsOneMonitor() {
        // Monitors are found by thread name. The test first waits for any left over from earlier
        // tests to end.
        fun monitors() = Thread.getAllStackTraces().keys.count { it.name == "zallalia-usage" }
        waitFor { monitors() == 0 }
        start(quiet, vpn = false)
        service!!.startCommand(0, 2)
        // A second start command must not start a second thread.
        assertEquals(1, monitors())
    }

    @Test
    fun monitorNeverPausesLaunchersOrItselfAndRemindsOncePerNight() {
        val now = Calendar.getInstance()
        // Formats now plus the given minutes as HH:mm, so the night window runs from an hour ago
        // to an hour ahead.
        fun clock(minutes: Int) = (now.clone() as Calendar).apply { add(Calendar.MINUTE, minutes) }
            .let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
        val night = Settings(nightStart = clock(-60), nightEnd = clock(60))
        // The launcher package and the app's own package are never paused, even with an always
        // rule.
        listOf("com.android.launcher3", app.packageName).forEach { name ->
            usage(name, 60)
            start(quiet.copy(rules = listOf(Rule("1", "app", name, name, true, true, null)), settings = night), vpn = false)
            // The dismissal is saved after the foreground check and the reminder of the same tick.
            waitFor { !nightShowing(FocusStore(app).load()) }
            // The night reminder is notification 3.
            assertTrue(notices().getNotification(3) != null)
            assertNull(notices().getNotification(2))
            // Notifications are cleared and the service is destroyed before the next name is
            // tried.
            app.getSystemService(NotificationManager::class.java).cancelAll()
            service?.destroy()
        }
    }
}
