package ins.app.ins_nfc_ble.ble

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ins.app.ins_nfc_ble.R

/**
 * Binds to BluetoothLeService, connects to deviceAddress, and turns the tracer's hex replies into
 * values in param_list.
 */
class TracerCellActivity : AppCompatActivity() {

    private var bluetoothService: BluetoothLeService? = null

    // Code to manage Service lifecycle.
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast to LocalBinder works only when the service runs in this process and hands
            // back its local binder.
            bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
            bluetoothService?.let {
                if (!it.initialize())
                {
                    Toast.makeText(applicationContext,"Unable to initialize Bluetooth",Toast.LENGTH_SHORT).show()
                    finish()
                }
                it.connect(deviceAddress)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Android calls this only when the service connection is lost unexpectedly, not after
            // an unbind.
            bluetoothService = null
        }
    }

    // Handles GATT events and the answers sent by the tracer.
    private val gattUpdateReceiver = object : BroadcastReceiver() {

        // Registered receivers run on the main thread by default, which lets this method show
        // Toasts and dialogs directly.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    Helper.log(applicationContext, "Connection state : Connected",deviceName,deviceType)
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // The flag is cleared before finish() so nothing left running treats the link
                    // as usable.
                    connected = false
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"Disconnected",Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.disconnected)
                    Helper.log(applicationContext,"Connection state : Disconnected",deviceName,deviceType)
                    finish()
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    // The link counts as connected only once services are discovered, not at the
                    // earlier GATT connected event.
                    connected = true
                    updateConnectionState(R.string.connected)
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {

                    Log.d("Bluetooth","ACTION AVAILABLE")
                    // getStringExtra returns null when the extra is missing, so the null check
                    // below is needed.
                    var reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Toast.makeText(applicationContext,"ANSWER RECEIVED",Toast.LENGTH_SHORT).show()
                    if(reponse != null) {
                        // Upper-casing lets the replies match the upper-case hex literals,
                        // whatever case the service sends.
                        reponse = reponse.uppercase()
                        Helper.log(applicationContext,"Answer received: " + reponse,deviceName,deviceType)
                        updateConnectionState(reponse)
                        Log.e("CMD 60", reponse)

                        // Acknowledgement of a "Force" command
                        if (((Helper.cmd_force == "010903006FFF0101" || Helper.cmd_force == "0109030077FF0101") && reponse == "010A038000")
                            || (Helper.cmd_force == "3F" && reponse == "3F00")) {
                            // Each force command has its own expected acknowledgement; a reply
                            // that matches another command's acknowledgement shows no Toast.
                            Toast.makeText(this@TracerCellActivity,"the \"Force\" command has been sent",Toast.LENGTH_SHORT).show()
                        }
                        else if (reponse.take(8) == "01050101") {
                            // The first 12 characters name the answered parameter. The values are
                            // stored only when Helper.cmd_write shows that this parameter was the
                            // last one requested.
                            val answerC2Df = reponse.take(12)
                            if (answerC2Df == "01050101C202") {
                                if (Helper.cmd_write == "01040101C202") {
                                    // Each field is two hex characters, so "1E" gives 30. A reply
                                    // shorter than 16 characters makes substring throw, and
                                    // non-hex text makes toInt(16) throw.
                                    val time = reponse.substring(12,14)
                                    param_list.param_C2_Timeout = time.toInt(16)
                                    val hdop = reponse.substring(14,16)
                                    param_list.param_C2_HDOP = hdop.toInt(16)
                                }
                            }
                            else if (answerC2Df == "01050101DF06") {
                                if (Helper.cmd_write == "01040101DF06") {
                                    val number_LTE = reponse.substring(12,14)
                                    param_list.param_DF_Number_LTE = number_LTE.toInt(16)
                                    val standard_LTE = reponse.substring(14,16)
                                    param_list.param_DF_Standard_LTE = standard_LTE.toInt(16)
                                    val long_LTE = reponse.substring(16,18)
                                    param_list.param_DF_Long_LTE = long_LTE.toInt(16)
                                    val number_LWM2M = reponse.substring(18,20)
                                    param_list.param_DF_Number_LWM2M = number_LWM2M.toInt(16)
                                    val standard_LWM2M = reponse.substring(20,22)
                                    param_list.param_DF_Standard_LWM2M = standard_LWM2M.toInt(16)
                                    val long_LWM2M = reponse.substring(22,24)
                                    param_list.param_DF_Long_LWM2M = long_LWM2M.toInt(16)
                                }
                            }
                        }
                        else if (reponse.take(8) == "010A0383") {
                            // Here the header is 14 characters long. A header not listed below is
                            // ignored without any message.
                            val answer60 = reponse.take(14)
                            when (answer60) {
                                "010A0383012801" -> {
                                    if (Helper.cmd_write == "01090303012801") {
                                        // Only "00" and "04" are mapped. Any other value leaves
                                        // param_28_value unchanged.
                                        val reponseEnable = reponse.takeLast(2)
                                        if (reponseEnable == "00") {
                                            param_list.param_28_value = param_list.param_28[0]
                                        }
                                        else if (reponseEnable == "04") {
                                            param_list.param_28_value = param_list.param_28[1]
                                        }
                                    }
                                }
                                "010A0383012D02" -> {
                                    if(Helper.cmd_write == "01090303012D02") {
                                        // The last four hex characters are scaled by 30, so "0002"
                                        // gives 60.
                                        val reponseEnable = reponse.takeLast(4)
                                        param_list.param_2D = reponseEnable.toInt(16) * 30
                                    }
                                }
                                "010A0383013701" -> {
                                    if (Helper.cmd_write == "01090303013701") {
                                        val reponseEnable = reponse.takeLast(2)
                                        if (reponseEnable == "00") {
                                            param_list.param_37_value = param_list.param_37[0]
                                        }
                                        else if (reponseEnable == "04" ) {
                                            param_list.param_37_value = param_list.param_37[1]
                                        }
                                    }
                                }
                                "010A0383013D02" -> {
                                    if(Helper.cmd_write == "01090303013D02") {
                                        val reponseEnable = reponse.takeLast(4)
                                        param_list.param_3D = reponseEnable.toInt(16) * 30
                                    }
                                }
                                "010A038301600F" -> {
                                    if(Helper.cmd_write == "0109030301600F") {
                                        param_list.param_60_AccConfig = reponse.substring(14,16)
                                        param_list.param_60_Threshold = reponse.substring(16,18).toInt(16)
                                        // One byte times 40: "02" gives 80, which selects
                                        // param_60_Duration[1]. Other results leave the previous
                                        // value unchanged.
                                        val reponseDuration = reponse.substring(18,20).toInt(16) * 40
                                        when (reponseDuration) {
                                            40 -> param_list.param_60_Duration_value = param_list.param_60_Duration[0]
                                            80 -> param_list.param_60_Duration_value = param_list.param_60_Duration[1]
                                            120 -> param_list.param_60_Duration_value = param_list.param_60_Duration[2]
                                        }
                                        param_list.param_60_Ts_Inc = reponse.substring(20,22).toInt(16)
                                        param_list.param_60_Ts_Dec = reponse.substring(22,24).toInt(16)
                                        param_list.param_60_TsVTh = reponse.substring(24,26).toInt(16)
                                        param_list.param_60_SwtNM = reponse.substring(26,28).toInt(16)
                                        // The delays are 16-bit fields of four hex characters
                                        // each, so "012C" gives 300.
                                        param_list.param_60_OnDelay = reponse.substring(28,32).toInt(16)
                                        param_list.param_60_StartDelay = reponse.substring(32,36).toInt(16)
                                        param_list.param_60_ContDelay = reponse.substring(36,40).toInt(16)
                                        param_list.param_60_StopDelay = reponse.substring(40,44).toInt(16)
                                    }
                                }
                                "010A0383017D04" -> {
                                    if(Helper.cmd_write == "01090303017D04") {
                                        param_list.param_7D_Threshold = reponse.substring(14,16).toInt(16)
                                        param_list.param_7D_Duration = reponse.substring(16,18).toInt(16)
                                        param_list.param_7D_DetectTimeout = reponse.substring(18,20).toInt(16)
                                        param_list.param_7D_EndTimeout = reponse.substring(20,22).toInt(16)
                                    }
                                }
                                "010A0383017E03" -> {
                                    if(Helper.cmd_write == "01090303017E03") {
                                        // The threshold is four hex characters, so "009C" gives
                                        // 156 and selects index 0. Values not listed leave
                                        // param_7E_Threshold_value unchanged.
                                        val reponseThreshold = reponse.substring(14,18).toInt(16)
                                        when (reponseThreshold) {
                                            156 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[0]
                                            219 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[1]
                                            250 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[2]
                                            312 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[3]
                                            344 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[4]
                                            406 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[5]
                                            469 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[6]
                                            500 -> param_list.param_7E_Threshold_value = param_list.param_7E_Threshold[7]
                                        }
                                        // One byte times 10, so "05" gives 50.
                                        param_list.param_7E_Duration = reponse.substring(18,20).toInt(16) * 10
                                    }
                                }
                                "010A0383017F04" -> {
                                    if(Helper.cmd_write == "01090303017F04") {
                                        val reponseThreshold = reponse.substring(14,16).toInt(16)
                                        when (reponseThreshold) {
                                            // The mapping runs in reverse, from 50 to index 3 down
                                            // to 80 to index 0. Keep that order if the list
                                            // changes.
                                            50 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[3]
                                            60 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[2]
                                            70 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[1]
                                            80 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[0]
                                        }
                                        // The delay spans four hex characters, 16 to 20, unlike
                                        // the one-byte fields before it.
                                        param_list.param_7F_Delay = reponse.substring(16,20).toInt(16)
                                    }
                                }
                                "010A038301F407" -> {
                                    if(Helper.cmd_write == "0109030301F407") {
                                        val configByte = reponse.substring(14,16).toInt(16)
                                        // Each flag is one bit of the first data byte. For
                                        // example, "A5" (10100101) sets b7, b5, b2 and b0 to true
                                        // and the rest to false.
                                        param_list.param_F4_Configuration_b7 = ((configByte shr 7) and 1) == 1
                                        param_list.param_F4_Configuration_b6 = ((configByte shr 6) and 1) == 1
                                        param_list.param_F4_Configuration_b5 = ((configByte shr 5) and 1) == 1
                                        param_list.param_F4_Configuration_b4 = ((configByte shr 4) and 1) == 1
                                        param_list.param_F4_Configuration_b3 = ((configByte shr 3) and 1) == 1
                                        param_list.param_F4_Configuration_b2 = ((configByte shr 2) and 1) == 1
                                        param_list.param_F4_Configuration_b1 = ((configByte shr 1) and 1) == 1
                                        param_list.param_F4_Configuration_b0 = ((configByte shr 0) and 1) == 1
                                        param_list.param_F4_MaxWifi = reponse.substring(16,18).toInt(16)
                                        param_list.param_F4_MiniWifi = reponse.substring(18,20).toInt(16)
                                        // Both fields are 16 bits scaled by 5, so "000C" gives 60.
                                        param_list.param_F4_LocValidity = reponse.substring(20,24).toInt(16) * 5
                                        param_list.param_F4_LocTimeout = reponse.substring(24,28).toInt(16) * 5
                                    }
                                }
                            }
                        }
                        else if (reponse.take(2) == "81") {
                            // Characters 6 to 8 fall between the two fields and are not shown.
                            val number = reponse.substring(2,6)
                            val version = reponse.substring(8,14)
                            // The view is inflated with a null root because AlertDialog attaches
                            // it through setView.
                            val dialogViewVersion = layoutInflater.inflate(R.layout.version, null)
                            val fw_number = dialogViewVersion.findViewById<TextView>(R.id.FW_number)
                            val fw_version = dialogViewVersion.findViewById<TextView>(R.id.FW_version)
                            fw_number.text = number
                            fw_version.text = version
                            val dial: AlertDialog = AlertDialog.Builder(this@TracerCellActivity)
                                .setTitle("Version Infos")
                                .setView(dialogViewVersion)
                                .setNegativeButton("Return",null)
                                .create()
                            // After create() the dialog has a window, so the non-null assertion
                            // holds.
                            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }
                        else {
                            // This is reached by any reply whose prefix fits none of the branches
                            // above, including an acknowledgement for a different force command.
                            Toast.makeText(this@TracerCellActivity,"Answer not expected",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
