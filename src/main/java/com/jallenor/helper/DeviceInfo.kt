/*
 * Fields of one device's identity: name, uuid and model.
 */
package com.jallenor.helper

data class DeviceInfo(val deviceName: String, val uuid: String, val model: String)
