package com.jallenor.helper

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.BatteryManager
import android.provider.Settings
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's host: Robolectric stands in for the phone. Sets the phone's state from system
 * properties, launches MainActivity as Android does, serves for run.seconds, then stops the server.
 * The README's start command runs it; the test run does not.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val battery = System.getProperty("battery.level")?.let {
            batteryChanged(it.toInt(), Integer.getInteger("battery.scale", 100), Integer.getInteger("battery.status", 0))
        }
        setUpPhone(app, System.getProperty("device.name"), System.getProperty("android.id"), battery, System.getProperty("wifi.address"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Thread.sleep(Integer.getInteger("run.seconds", 60) * 1000L)
        BatteryLevelServer.getInstance(app).stopServer()
    }
}

fun batteryChanged(level: Int, scale: Int, status: Int): Intent = Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_LEVEL, level)
    .putExtra(BatteryManager.EXTRA_SCALE, scale)
    .putExtra(BatteryManager.EXTRA_STATUS, status)

/** Sets the stand-in phone's device name, Android ID, sticky battery broadcast and Wi-Fi address. */
fun setUpPhone(context: Context, deviceName: String?, androidId: String?, battery: Intent?, address: String?) {
    Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, deviceName)
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    battery?.let { context.sendStickyBroadcast(it) }
    if (address != null) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val properties = LinkProperties()
        properties.addLinkAddress(LinkAddress(InetAddress.getByName(address), 24))
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.activeNetwork, properties)
    }
}

/** GETs a path of the app's server, waiting for it to come up; gives the status and the body. */
fun get(path: String, host: String = "localhost"): Pair<Int, String> {
    repeat(100) {
        try {
            OkHttpClient().newCall(Request.Builder().url("http://$host:10868$path").build()).execute()
                .use { return it.code() to it.body()!!.string() }
        } catch (e: java.io.IOException) {
            Thread.sleep(100)
        }
    }
    throw AssertionError("no answer on port 10868")
}
