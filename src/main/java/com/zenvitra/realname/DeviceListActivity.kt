/*
 * Shows the bonded Bluetooth devices, adds devices found by discovery as broadcasts arrive, and
 * returns the tapped-then-confirmed one. The devices list is shared by discover, the receiver and
 * the RecyclerView adapter, and showDevices redraws after every change. Permissions are checked in
 * onCreate: discovery starts at once when they are granted, or after the permission answer
 * otherwise. The receiver lives from onCreate to onDestroy, and any running discovery is cancelled
 * on leaving.
 */
package com.zenvitra.realname

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvitra.realname.web.databinding.DeviceListBinding
import com.zenvitra.realname.web.databinding.DeviceNameBinding

/**
 * Lists the paired Bluetooth devices and those found nearby; the one picked is returned with RESULT_OK in
 * EXTRA_DEVICE_ADDRESS and EXTRA_DEVICE_NAME.
 */
@SuppressLint("MissingPermission")
class DeviceListActivity : Activity() {
    private lateinit var binding: DeviceListBinding
    /**
     * Null when the device has no Bluetooth; discover then returns at once and the list stays
     * empty.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val devices = mutableListOf<BluetoothDevice>()
    private var selected: BluetoothDevice? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Devices are deduplicated by address, so a device reported more than once, or
                    // one already bonded, is listed once.
                    if (device != null && devices.none { it.address == device.address }) {
                        devices.add(device)
                        showDevices()
                    }
                }
                // The refresh icon is hidden while discovery runs and shown again here, so the
                // user can search again.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> binding.refreshIcon.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DeviceListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set first so that backing out without confirming returns RESULT_CANCELED.
        setResult(RESULT_CANCELED)
        binding.pairedDevices.layoutManager = LinearLayoutManager(this)
        binding.pairedDevices.adapter = adapter
        binding.refreshIcon.setOnClickListener { discover() }
        // Confirming with nothing selected does nothing.
        binding.confirmButton.setOnClickListener { selected?.let { returnDevice(it) } }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(receiver, filter)
        // Android 12 and later need the scan and connect permissions; older versions need fine
        // location for discovery.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            discover()
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // discover runs whatever the user answered; without permission, the SecurityException it
        // catches shows its message in the empty view.
        if (requestCode == REQUEST_PERMISSIONS) discover()
    }

    /** Shows the paired devices and searches for others. */
    private fun discover() {
        val adapter = bluetoothAdapter ?: return
        // Clearing drops the devices found before, so a refresh lists the bonded devices again and
        // then only the devices found by the new discovery.
        devices.clear()
        try {
            devices.addAll(adapter.bondedDevices)
            // A running discovery is cancelled before the new one; if startDiscovery returns
            // false, the refresh icon stays visible.
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            if (adapter.startDiscovery()) binding.refreshIcon.visibility = View.INVISIBLE
        } catch (e: SecurityException) {
            binding.emptyView.text = e.message
        }
        showDevices()
    }

    private fun showDevices() {
        binding.emptyView.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun returnDevice(device: BluetoothDevice) {
        // Discovery is stopped before returning.
        bluetoothAdapter?.cancelDiscovery()
        val intent = Intent()
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.address)
        intent.putExtra(EXTRA_DEVICE_NAME, device.name)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        bluetoothAdapter?.cancelDiscovery()
        super.onDestroy()
    }

    private class Holder(val item: DeviceNameBinding) : RecyclerView.ViewHolder(item.root)

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(DeviceNameBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val device = devices[position]
            // A device without a name shows an empty first line above its address.
            holder.item.itemDeviceName.text = "${device.name ?: ""}\n${device.address}"
            holder.item.itemStatus.text = if (device.bondState == BluetoothDevice.BOND_BONDED) "已配对" else "未配对"
            // Only the selected device shows the icon; a tap selects its device and redraws every
            // row, so the icon moves to it.
            holder.item.itemIcon.visibility = if (device == selected) View.VISIBLE else View.INVISIBLE
            holder.item.root.setOnClickListener {
                selected = device
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        const val EXTRA_DEVICE_NAME = "device_name"
        private const val REQUEST_PERMISSIONS = 1
    }
}
