/*
 * Declares reader-manager operations: ID-card reads over OTG or NFC, Bluetooth queries and device
 * choice, and forwarding activity results.
 */
package com.zenvitra.realname.reader

import android.content.Intent

interface IReaderManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun readIDCardOTG()
    fun readIDCardNFC()
    fun getAndroidBluetooth()
    fun getAndroidDeviceStatus()
    fun choiceBluetoothDevice()
}
