/*
 * Keeps state the BLE screens share as plain global fields, which outlive any screen, and sends
 * commands to the service by local broadcast.
 */
package ins.app.ins_nfc_ble.ble

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ins.app.ins_nfc_ble.nfc.LogManager

/**
 * State shared by the BLE screens, the command sender and the BLE log line.
 */
object Helper {
    // Last parameter read command, and last force command, that the answers are matched against
    var cmd_write = ""
    var cmd_force = ""

    // Set once a device screen has added its device to the list
    var addBlackList = false
    var isblackList = false

    // Device names of the list file, and where that file is
    val device_filter_list = ArrayList<String>()
    var listFile: Uri? = null

    fun isListed(): Boolean = listFile != null

    /**
     * Sends the bytes written in hex to the connected tracker, through BluetoothLeService.
     */
    fun writeCMD(cmd: String, context: Context) {
        // BluetoothLeService's writeReceiver takes this broadcast; when no service instance
        // exists, the command is lost without error.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent(BluetoothLeService.ACTION_WRITE).putExtra(BluetoothLeService.EXTRA_DATA, cmd))
    }

    fun log(context: Context, message: String, deviceName: String, deviceType: String) {
        // Example line before LogManager adds the date: "BLE | Tracer Cell | TRACER-0002 |
        // message".
        LogManager.append(context, "BLE | $deviceType | $deviceName | $message")
    }
}
