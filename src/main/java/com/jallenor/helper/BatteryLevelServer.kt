/*
 * Serves this device's battery level, charging state and identity as JSON over HTTP on port 10868,
 * and advertises that endpoint on the local network through mDNS using JmDNS. A single shared
 * instance owns three resources: a Netty engine, a JmDNS instance and a Wi-Fi broadcast receiver.
 * startServer registers the receiver, launches the engine on a background coroutine, then
 * registers the mDNS service, and stopServer releases them again, both guarded by isRunning. When
 * the receiver sees a Wi-Fi supplicant connection, it stops and restarts everything so the service
 * is re-advertised on the current address.
 */
package com.jallenor.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.Settings
import android.util.Log
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.ContentNegotiation
import io.ktor.features.DefaultHeaders
import io.ktor.features.StatusPages
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.jackson.jackson
import io.ktor.response.respond
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import java.net.InetAddress
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The constructor is private, so every instance comes from getInstance and all callers share one
 * server, one receiver and one JmDNS.
 */
class BatteryLevelServer private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: BatteryLevelServer? = null

        /**
         * Uses double-checked locking over the volatile field. Only the context passed on the
         * first call is kept, and contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): BatteryLevelServer {
            return instance ?: synchronized(this) {
                instance ?: BatteryLevelServer(context).also { instance = it }
            }
        }
    }

    private val SERVICE_PORT = 10868
    /**
     * Makes repeated startServer or stopServer calls no-ops. restartServer relies on stopServer
     * clearing it so that the following startServer runs in full.
     */
    private var isRunning = false
    /**
     * Assigned in startServer. stopServer only reaches it after isRunning has been set by
     * startServer.
     */
    private lateinit var server: NettyApplicationEngine
    /**
     * Stays null until registerService finds an IPv4 address. Each registration closes it and
     * replaces it.
     */
    private var jmDNS: JmDNS? = null

    // BroadcastReceiver to monitor network changes
    private val networkReceiver = NetworkReceiver()

    fun startServer() {
        if (isRunning) return

        // The flag is set before any work is done, so a broadcast that arrives during startup
        // calls restartServer instead of starting a second engine.
        isRunning = true

        // Register the network receiver to handle network state changes
        val filter = IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
        // Paired with the unregisterReceiver call in stopServer. Each start registers the receiver
        // once.
        context.registerReceiver(networkReceiver, filter)

        try {
            // This only builds the engine. It starts listening later, when the coroutine below
            // calls start.
            server = embeddedServer(Netty, port = SERVICE_PORT) {
                install(DefaultHeaders)
                install(ContentNegotiation) {
                    jackson {}
                }
                install(StatusPages) {
                    // Any exception thrown in a route becomes a 500 response whose body is the
                    // exception's localized message.
                    exception<Throwable> { cause ->
                        call.respond(
                            HttpStatusCode.InternalServerError,
                            cause.localizedMessage
                        )
                    }
                }
                routing {
                    get("/battery") {
                        // The level, charging state and device details are read again on every
                        // request, so nothing is cached between calls.
                        val batteryLevel = getBatteryLevel()
                        val isCharging = isDeviceCharging()
                        val deviceInfo = getDeviceInfo()
                        // Escape quotes and backslashes so the values can't break the JSON text
                        val deviceName = deviceInfo.deviceName.replace("\\", "\\\\").replace("\"", "\\\"")
                        // Backslashes are escaped before quotes, so the backslashes added for
                        // quotes are not doubled again; for example, a\"b becomes a\\\"b.
                        val uuid = deviceInfo.uuid.replace("\\", "\\\\").replace("\"", "\\\"")
                        val model = deviceInfo.model.replace("\\", "\\\\").replace("\"", "\\\"")
                        // The JSON is assembled by hand. batteryLevel is a bare integer that is -1
                        // when unknown, and isCharging is an unquoted true or false.
                        val response = """
                            {
                                "deviceName": "$deviceName",
                                "uuid": "$uuid",
                                "model": "$model",
                                "type": "Android",
                                "batteryLevel": $batteryLevel,
                                "isCharging": $isCharging
                            }
                        """.trimIndent()
                        call.respondText(response, ContentType.Application.Json)
                    }
                }
            }

            // Start the server on the IO dispatcher
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // With wait = true this call blocks its IO thread for the whole life of the
                    // engine. Failures here are only logged and never reach the outer catch or
                    // restartServer.
                    server.start(wait = true)
                } catch (e: Exception) {
                    Log.e("BatteryLevelServer", "Failed to start server", e)
                }
            }
            // Bonjour Service
            registerService()
        } catch (e: Exception) {
            Log.e("BatteryLevelServer", "Failed to start server", e)
            // stopServer clears isRunning and releases the resources, then startServer runs again.
            // A failure that repeats on every attempt keeps recursing.
            restartServer()
        }
    }

    // Function to restart the server
    private fun restartServer() {
        stopServer()
        startServer()
    }

    private fun getBatteryLevel(): Int {
        // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        return if (level != -1 && scale != -1) {
            // Converts the level to a percentage using integer division, which truncates; for
            // example, level 45 with scale 50 gives 90, and level 1 with scale 3 gives 33.
            level * 100 / scale
        } else {
            -1 // Return an invalid value if battery level or scale is unavailable
        }
    }

    private fun isDeviceCharging(): Boolean {
        val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery is reported as charging as well.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
    }

    private fun getDeviceInfo(): DeviceInfo {
        // Retrieve the user-configured device name
        val deviceName = getUserConfiguredDeviceName()
        // Get Android ID (unique to device)
        val uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val model = android.os.Build.MODEL

        // The uuid is the Android ID, which registerService and checkAndRegisterService also use
        // to build the service name.
        return DeviceInfo(deviceName, uuid, model)
    }

    /**
     * Unlike getUserConfiguredDeviceName, this returns null when no name is set and has no
     * fallback to the model.
     */
    fun getDeviceName(): String? {
        return Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
    }

    private fun getUserConfiguredDeviceName(): String {
        return try {
            // Try to get the user-configured device name
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?: android.os.Build.MODEL // Fallback to model if the name is not set
        } catch (e: Exception) {
            Log.e("BatteryServer", "Error retrieving device name", e)
            android.os.Build.MODEL // Fallback to model in case of error
        }
    }

    /**
     * Compares the advertised instance names against the expected name. When jmDNS is still null,
     * isRegistered is false, so the service gets registered.
     */
    fun checkAndRegisterService() {
        try {
            val deviceInfo = getDeviceInfo()
            // Must match the name built in registerService, or the check will never find the
            // service and will re-register every time.
            val expectedServiceName = "AMB_" + deviceInfo.uuid
            val serviceInfos = jmDNS?.list("_amb-battery._tcp.local.")
            val isRegistered = serviceInfos?.any { it.name == expectedServiceName } == true
            if (isRegistered) {
                Log.i("BatteryLevelServer", "Service is already registered.")
            } else {
                Log.i("BatteryLevelServer", "Service not registered, re-registering...")
                registerService()
            }
        } catch (e: Exception) {
            Log.e("BatteryLevelServer", "Error checking service registration", e)
            registerService() // Fallback to re-register the service
        }
    }

    private fun registerService() {
        // A fresh scope is created on each call and the method returns at once, so startServer
        // finishes before registration has completed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceInfo = getDeviceInfo()
                val ipAddress = getIpAddress(context)
                val serviceName = "AMB_" + deviceInfo.uuid

                if (ipAddress != null) {
                    // Each call closes the previous JmDNS and creates a fresh one bound to the
                    // current IPv4 address.
                    jmDNS?.close()
                    // JmDNS is bound to the chosen IPv4 address, and the serviceName is used as
                    // its host name too.
                    jmDNS = JmDNS.create(ipAddress, serviceName)
                    // The arguments are the service type, name, an empty subtype, the port, weight
                    // 0, priority 0, persistent true, and a TXT record that tells clients the
                    // path.
                    val serviceInfo = ServiceInfo.create(
                        "_amb-battery._tcp.local.",
                        serviceName,
                        "",
                        SERVICE_PORT,
                        0,
                        0,
                        true,
                        "path=/battery"
                    )
                    jmDNS?.registerService(serviceInfo)
                } else {
                    Log.e("BonjourServiceManager", "IP address is null. Cannot start Bonjour service.")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getIpAddress(context: Context): InetAddress? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        if (capabilities == null) {
            return null // Return null if no network capabilities are found
        }

        val properties = connectivityManager.getLinkProperties(network)
        if (properties == null) {
            return null // Return null if no link properties are found
        }

        val linkAddresses = properties.linkAddresses
        if (linkAddresses != null) {
            for (linkAddress in linkAddresses) {
                val address = linkAddress.address
                if (address != null && !address.isLoopbackAddress) {
                    val addressString = address.hostAddress
                    if (addressString.indexOf(':') == -1) { // Check if it's IPv4
                        return address
                    }
                }
            }
        }

        return null // Return null if no valid IPv4 address is found
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    /**
     * Creates a new OkHttpClient for each call and runs the blocking execute call on the IO
     * dispatcher, so callers must invoke it from a coroutine. Failures are only logged.
     */
    suspend fun makeHttpCall(url: String) {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()

        withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // Handle successful response
                    val responseData = response.body()?.string()
                    Log.i("OkHttp", "Response: $responseData")
                } else {
                    // Handle error response
                    Log.e("OkHttp", "Unexpected code ${response.code()}")
                    // Only the error path closes the response here. On the success path, reading
                    // the body with string() consumes it.
                    response.close()
                }
            } catch (e: Exception) {
                // Handle exception
                Log.e("OkHttp", "Error making HTTP request", e)
            }
        }
    }

    fun stopServer() {
        // Returning here makes stopping a server that was never started a no-op.
        if (!isRunning) return

        isRunning = false

        // Unregister the network receiver
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that exception is ignored.
            context.unregisterReceiver(networkReceiver)
        } catch (e: IllegalArgumentException) {
        }

        // The services are unregistered but the JmDNS instance is not closed here. The next
        // registerService call closes it.
        jmDNS?.unregisterAllServices()
        // This can block the caller for up to about a second while requests drain.
        server.stop(gracePeriodMillis = 1000, timeoutMillis = 1000)
    }

    /**
     * Declared as an inner class so it can call restartServer on the owning instance.
     */
    inner class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) {
                val isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)
                // Only a connection triggers a restart, and disconnects are ignored. The restart
                // runs inside onReceive, including the blocking engine stop.
                if (isConnected) {
                    // When connected to a Wi-Fi network, restart the server
                    restartServer()
                }
            }
        }
    }
}
