/*
 * Test double for the phone under Robolectric.
 */
package com.jallenor.helper

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.impl.JmDNSImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BatteryLevelServerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The mDNS tests need this property to hold an IPv4 address on a real interface, because
     * browse binds JmDNS to it.
     */
    private val address = System.getProperty("wifi.address")

    @Before
    fun newProcess() {
        // Robolectric gives each test a new Application; the singleton would keep the first one.
        BatteryLevelServer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs even after stopServer in a test, so stopping twice must be harmless, as the last test
     * checks.
     */
    @After
    fun stop() = server().stopServer()

    /**
     * After the reset in newProcess, the first call builds the instance with this test's
     * Application, and later calls in the same test get that same instance.
     */
    private fun server() = BatteryLevelServer.getInstance(app)

    private fun battery(host: String = "localhost"): JsonNode {
        val (status, body) = get("/battery", host)
        // Uses the body as the failure message, so a 500 shows the server's error text.
        assertEquals(body, 200, status)
        return ObjectMapper().readTree(body)
    }

    /**
     * Waits up to timeout ms for the service type and keeps only the entry named AMB_a1b2; gives
     * null if none or several match, and closes the JmDNS afterwards.
     */
    private fun browse(timeout: Long = 10000): ServiceInfo? =
        JmDNS.create(InetAddress.getByName(address)).use { jmdns ->
            jmdns.list("_amb-battery._tcp.local.", timeout).singleOrNull { it.name == "AMB_a1b2" }
        }

    private fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }

    private fun wifiConnected(connected: Boolean) {
        app.sendBroadcast(Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, connected))
        // Receivers run on the main looper, so idling it lets the server react before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads a private field by reflection to tell whether the server object was replaced.
     */
    private fun field(name: String) = BatteryLevelServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(server())

    @Test
    fun launchingTheAppServesTheBattery() {
        setUpPhone(app, "Kitchen", "a1b2", batteryChanged(45, 50, BatteryManager.BATTERY_STATUS_CHARGING), null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val json = battery()
        assertEquals("Kitchen", json["deviceName"].asText())
        // Level 45 on scale 50 is reported as 45 × 100 / 50 = 90 percent.
        assertEquals(90, json["batteryLevel"].asInt())
        server().stopServer()
        // Holding the port makes the restart fail; the failure is logged later, so the check polls
        // 51 times at 100 ms each.
        ServerSocket(10868).use {
            server().startServer()
            assertTrue((0..50).any { Thread.sleep(100); logged("BatteryLevelServer", "Failed to start server") })
        }
    }

    @Test
    fun batteryAnswersThePhoneValues() {
        // The quotes, apostrophe and backslash check that the name survives JSON escaping.
        val name = "Jo's \"big\" \\ phone"
        setUpPhone(app, name, "a1b2", batteryChanged(53, 100, BatteryManager.BATTERY_STATUS_CHARGING), null)
        server().startServer()
        val json = battery()
        assertEquals(name, json["deviceName"].asText())
        assertEquals("a1b2", json["uuid"].asText())
        assertEquals(Build.MODEL, json["model"].asText())
        assertEquals("Android", json["type"].asText())
        assertEquals(53, json["batteryLevel"].asInt())
        assertTrue(json["isCharging"].asBoolean())
        // Each request reads the latest sticky broadcast: FULL still counts as charging and
        // DISCHARGING does not.
        app.sendStickyBroadcast(batteryChanged(53, 100, BatteryManager.BATTERY_STATUS_FULL))
        assertTrue(battery()["isCharging"].asBoolean())
        app.sendStickyBroadcast(batteryChanged(53, 100, BatteryManager.BATTERY_STATUS_DISCHARGING))
        assertEquals(false, battery()["isCharging"].asBoolean())
    }

    @Test
    fun batteryFallsBackWhenNameOrBatteryIsMissing() {
        setUpPhone(app, null, "a1b2", null, null)
        server().startServer()
        val json = battery()
        assertEquals(Build.MODEL, json["deviceName"].asText())
        assertEquals(-1, json["batteryLevel"].asInt())
        assertEquals(false, json["isCharging"].asBoolean())
    }

    @Test
    fun batteryFailureGives500WithItsMessage() {
        // Scale 0 makes the percentage divide by zero; the server answers 500 with the exception's
        // message as the body.
        setUpPhone(app, "Kitchen", "a1b2", batteryChanged(45, 0, BatteryManager.BATTERY_STATUS_CHARGING), null)
        server().startServer()
        assertEquals(500 to "/ by zero", get("/battery"))
    }

    @Test
    fun getDeviceNameGivesTheSetName() {
        setUpPhone(app, "Kitchen", "a1b2", null, null)
        assertEquals("Kitchen", server().getDeviceName())
        setUpPhone(app, null, "a1b2", null, null)
        assertNull(server().getDeviceName())
    }

    @Test
    fun makeHttpCallLogsTheAnswer() {
        setUpPhone(app, "Kitchen", "a1b2", null, null)
        server().startServer()
        val body = get("/battery").second
        // makeHttpCall suspends, so runBlocking waits for all three: an answer, a 404, and a
        // refused connection on port 1.
        runBlocking {
            server().makeHttpCall("http://localhost:10868/battery")
            server().makeHttpCall("http://localhost:10868/nothing")
            server().makeHttpCall("http://localhost:1/battery")
        }
        assertTrue(logged("OkHttp", "Response: $body"))
        assertTrue(logged("OkHttp", "Unexpected code 404"))
        assertTrue(logged("OkHttp", "Error making HTTP request"))
    }

    @Test
    fun startRegistersTheRecordThatAnotherDeviceFinds() {
        setUpPhone(app, "Kitchen", "a1b2", null, address)
        server().startServer()
        val info = browse()!!
        assertEquals(10868, info.port)
        assertEquals("/battery", info.getPropertyString("path"))
        // Reaches the server through the advertised IPv4 address, so the record points at a host
        // that answers.
        assertEquals("a1b2", battery(info.inet4Addresses[0].hostAddress)["uuid"].asText())
        server().checkAndRegisterService()
        assertTrue(logged("BatteryLevelServer", "Service is already registered."))
    }

    @Test
    fun withoutIpv4AddressNothingIsRegistered() {
        setUpPhone(app, "Kitchen", "a1b2", null, null)
        server().startServer()
        battery()
        // The server answers even though registration failed; the failure is logged later, so it
        // is polled.
        assertTrue((0..50).any { Thread.sleep(100); logged("BonjourServiceManager", "IP address is null. Cannot start Bonjour service.") })
        server().checkAndRegisterService()
        assertTrue(logged("BatteryLevelServer", "Service not registered, re-registering..."))
    }

    @Test
    fun wifiConnectRestartsTheServer() {
        setUpPhone(app, "Kitchen", "a1b2", null, address)
        server().startServer()
        assertNotNull(browse())
        // The server and JmDNS objects are captured so the test can see which ones a Wi-Fi change
        // replaces.
        val before = field("server")
        val mdns = field("jmDNS") as JmDNSImpl
        wifiConnected(false)
        // A disconnect leaves the running server in place; only a connect restarts it, and the old
        // JmDNS is then cancelled.
        assertSame(before, field("server"))
        wifiConnected(true)
        assertNotSame(before, field("server"))
        battery()
        assertNotNull(browse())
        assertTrue(mdns.isCanceled)
    }

    @Test
    fun stopServerStopsAllAndStartServesAgain() {
        setUpPhone(app, "Kitchen", "a1b2", null, address)
        server().startServer()
        assertNotNull(browse())
        server().stopServer()
        // A refused connection shows the port was closed.
        assertThrows(java.io.IOException::class.java) { Socket("localhost", 10868).close() }
        // The shorter timeout is used because the record is expected to be gone.
        assertNull(browse(3000))
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        // A second stop on a stopped server must not fail, and a start after it serves again.
        server().stopServer()
        server().startServer()
        battery()
    }
}
