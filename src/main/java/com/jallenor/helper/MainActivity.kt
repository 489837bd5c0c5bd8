/*
 * Starts the battery server once the activity is created, using the application context.
 */
package com.jallenor.helper

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BatteryLevelServer.getInstance(applicationContext).startServer()
    }
}
