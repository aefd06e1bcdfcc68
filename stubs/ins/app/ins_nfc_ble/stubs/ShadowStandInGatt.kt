/*
 * STAND-IN (stubs/, not the product): the phone's GATT client, under Robolectric, joined to the
 * stand-in trackers. A link to a tracker in range connects, offers its service, and each write
 * reaches the tracker, whose answer comes back as a notification once the write has returned.
 * As a real link, it starts at an ATT MTU of 23 and carries at most MTU - 3 bytes a notification
 * until the phone raises the MTU.
 */
package ins.app.ins_nfc_ble.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper

import ins.app.ins_nfc_ble.nfc.Helper

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class ShadowStandInGatt : ShadowBluetoothGatt() {

    @RealObject
    private lateinit var gatt: BluetoothGatt

    private var mtu = 23

    private fun tracker() = StandInTracker.at(gatt.device.address)

    override fun setGattCallback(callback: BluetoothGattCallback?) {
        super.setGattCallback(callback)
        val tracker = tracker() ?: return
        addDiscoverableService(tracker.service)
        allowCharacteristicNotification(tracker.tx)
        Handler(Looper.getMainLooper()).post { notifyConnection(tracker.address) }
    }

    // The tracker takes any MTU that ATT allows (23 to 517); the answer comes after the request returns
    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        if (!isConnected()) return false
        this.mtu = mtu.coerceIn(23, 517)
        // The stub always reports `GATT_SUCCESS` with the requested size clamped to 23–517. On a
        // phone, the reported MTU is the one both sides agree on, which can be smaller.
        Handler(Looper.getMainLooper()).post { gattCallback.onMtuChanged(gatt, this.mtu, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val status = super.writeCharacteristic(characteristic, value, writeType)
        tracker()?.let { tracker ->
            val answer = Helper.hexStringToByteArray(tracker.receive(Helper.byteArrayToHexString(value))).take(mtu - 3).toByteArray()
            Handler(Looper.getMainLooper()).post {
                if (isConnected()) gattCallback.onCharacteristicChanged(gatt, tracker.tx, answer)
            }
        }
        return status
    }
}
