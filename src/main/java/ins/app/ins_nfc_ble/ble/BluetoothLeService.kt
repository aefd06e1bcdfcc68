/*
 * Holds one GATT client link to a tracker and relays traffic both ways over LocalBroadcastManager.
 * A screen binds, calls initialize and then connect. The callback chain then runs connection, MTU
 * request, service discovery and notification enabling, and broadcasts each stage. Commands arrive
 * as ACTION_WRITE broadcasts holding hex text; they are turned into bytes and written to the RX
 * characteristic. Every TX notification goes back out as ACTION_DATA_AVAILABLE. bluetoothGatt is
 * the only link state: connect sets it, and a disconnect or onDestroy clears it.
 */
package ins.app.ins_nfc_ble.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ins.app.ins_nfc_ble.nfc.Helper as Hex

import java.util.UUID

/**
 * The GATT link to one tracker. GATT events go out as local broadcasts with the actions the
 * screens filter; each answer of the tracker goes out as hex text in EXTRA_DATA.
 */
@SuppressLint("MissingPermission")
class BluetoothLeService : Service() {

    /**
     * These action strings are matched only between this service and its receivers, so any change
     * must be made on both sides at once.
     */
    companion object {
        const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA"
        const val ACTION_WRITE = "ins.app.ins_nfc_ble.ACTION_WRITE"

        // The largest ATT MTU: the longest answer (parameter 60 read, 22 bytes) comes in one notification
        const val MTU = 517

        // The trackers' UART-like service: commands are written to RX, answers notified on TX.
        // Placeholders (a common UART-over-BLE service), not the trackers' own: a site's own UUIDs go here.
        val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        /**
         * The standard Client Characteristic Configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it is what makes the peripheral start sending TX
         * notifications.
         */
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    inner class LocalBinder : Binder() {
        /**
         * Clients in the same process get the service object itself through this binder and call
         * its methods directly.
         */
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * At most one link exists at a time; null means none is open or being opened.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    // Commands from Helper.writeCMD
    private val writeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra is ignored; the text must hold only hex digits, or the
            // conversion throws inside the receiver.
            intent.getStringExtra(EXTRA_DATA)?.let { write(Hex.hexStringToByteArray(it)) }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(Intent(ACTION_GATT_CONNECTED))
                // A link starts at an MTU of 23 (20 bytes a notification); the services are discovered once it is raised
                gatt.requestMtu(MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases the client; the identity check keeps a newer link set by
                // connect from being cleared by a late event of an old one.
                gatt.close()
                if (bluetoothGatt == gatt) bluetoothGatt = null
                broadcast(Intent(ACTION_GATT_DISCONNECTED))
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery runs whatever the status, so a refused MTU still leads on, at the default
            // size.
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // Without the service or TX, discovery is still broadcast, but no answers will ever
            // arrive.
            gatt.getService(UART_SERVICE)?.getCharacteristic(UART_TX)?.let { tx ->
                gatt.setCharacteristicNotification(tx, true)
                tx.getDescriptor(CLIENT_CONFIG)?.let { config ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        @Suppress("DEPRECATION")
                        config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(config)
                    }
                }
            }
            broadcast(Intent(ACTION_GATT_SERVICES_DISCOVERED))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            broadcast(Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, Hex.byteArrayToHexString(value)))
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Only below API 33 does this route forward the value; on newer versions the
            // three-argument override handles the notification, and this check keeps it from being
            // broadcast twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                onCharacteristicChanged(gatt, characteristic, characteristic.value)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver stays registered for the service's whole life, so commands are accepted
        // once the service is created; they are dropped while no link exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(writeReceiver, IntentFilter(ACTION_WRITE))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeReceiver)
        bluetoothGatt?.close()
        bluetoothGatt = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Must run before connect, which returns false while no adapter was found.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return bluetoothAdapter != null
    }

    fun connect(address: String): Boolean {
        val adapter = bluetoothAdapter ?: return false
        // A second call while a link exists returns true and keeps that link, whatever address is
        // given.
        if (bluetoothGatt != null) return true
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            return false
        }
        // autoConnect false asks for a direct connection now; results reach gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        return true
    }

    /**
     * Ends the link; ACTION_GATT_DISCONNECTED follows.
     */
    fun close() {
        bluetoothGatt?.disconnect()
    }

    private fun write(bytes: ByteArray) {
        // Writes made before discovery, or to a tracker without the service, are dropped without
        // error, since getService then returns null.
        val gatt = bluetoothGatt ?: return
        val rx = gatt.getService(UART_SERVICE)?.getCharacteristic(UART_RX) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(rx, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            rx.value = bytes
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(rx)
        }
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
