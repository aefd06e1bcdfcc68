/*
 * STAND-IN (stubs/, not the product): two BLE trackers, devices that can't be had here.
 * A Squiddy and a Tracer Cell, each advertised with its name and address to the phone's scan,
 * take a GATT link over the UART-like service of BluetoothLeService and answer each command
 * they are written, as a notification after the write returns. The Tracer Cell keeps a value for
 * every parameter, stores what is written and answers reads in its frame format.
 */
package ins.app.ins_nfc_ble.stubs

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock

import ins.app.ins_nfc_ble.ble.BluetoothLeService

import org.robolectric.Shadows.shadowOf

abstract class StandInTracker(val name: String, val address: String) {

    // Frames received, in hex, for the one holding the tracker
    val received = ArrayList<String>()

    val tx = BluetoothGattCharacteristic(BluetoothLeService.UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    val service = BluetoothGattService(BluetoothLeService.UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(BluetoothLeService.UART_RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(tx)
    }

    fun receive(frame: String): String {
        received.add(frame)
        return answer(frame)
    }

    protected abstract fun answer(frame: String): String

    companion object {
        private val around = HashMap<String, StandInTracker>()

        fun at(address: String): StandInTracker? = around[address]

        /**
         * Puts the trackers within the phone's reach: its scan sees them, its GATT reaches them.
         */
        fun bringIntoRange(context: Context, vararg trackers: StandInTracker) {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            for (tracker in trackers) {
                around[tracker.address] = tracker
                val device = adapter.getRemoteDevice(tracker.address)
                shadowOf(device).setName(tracker.name)
                // Each result has no scan record, so the name is seen only through the device, and
                // the signal strength is always -60; on a real scan both come from the device's
                // advertisement.
                shadowOf(adapter.bluetoothLeScanner).addScanResult(
                    ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()))
            }
        }
    }
}

class StandInSquiddy(name: String, address: String) : StandInTracker(name, address) {
    private var locked = false

    // The answer code is the command code with bit 7 set
    override fun answer(frame: String): String = when (frame.take(2)) {
        "01" -> "81" + "0102" + "00"
        "02" -> { locked = true; "82" + "00" }
        else -> "FF" + frame.take(2)
    }
}

class StandInTracerCell(name: String, address: String) : StandInTracker(name, address) {

    // Every parameter's data, in hex
    private val params = mutableMapOf(
        "28" to "04", "2D" to "0078", "37" to "00", "3D" to "01E0",
        "60" to "1F100201023205012C003C007800B4",
        "7D" to "05030A14", "7E" to "00DB05", "7F" to "46012C06",
        "C2" to "1E05", "DF" to "030A3C020F78", "F4" to "A50A02000C0018"
    )

    override fun answer(frame: String): String {
        val f = frame.uppercase()
        return when {
            f == "01" -> "81" + "0A1B" + "00" + "010203"
            f == "3F" -> "3F00"
            f == "010903006FFF0101" || f == "0109030077FF0101" -> "010A038000"
            f.startsWith("0109030301") && f.length == 14 -> "010A038301" + f.substring(10, 14) + read(f.substring(10, 12), f.substring(12, 14))
            f.startsWith("01040101") && f.length == 12 -> "01050101" + f.substring(8, 12) + read(f.substring(8, 10), f.substring(10, 12))
            f.startsWith("0109030401") && f.length > 14 -> { params[f.substring(10, 12)] = f.substring(14); "010A038400" }
            f.startsWith("01040201") && f.length > 12 -> { params[f.substring(8, 10)] = f.substring(12); "0105020100" }
            else -> "FE" + f
        }
    }

    // The stored data of the parameter, on the size asked
    private fun read(id: String, size: String): String =
        (params[id] ?: "").padEnd(size.toInt(16) * 2, '0').take(size.toInt(16) * 2)
}
