/*
 * Sends hex command strings to one Bluetooth LE tracer through Helper.writeCMD and decodes the
 * tracer's hex answers, which arrive as local broadcasts, into fields of param_list. Reading a
 * parameter sends a read command, records it in Helper.cmd_write, and 250 ms later opens a dialog
 * filled from param_list. The receiver stores an answer only when it matches the command recorded
 * there, so the dialog shows fresh values only if the answer arrived within that delay. Writing
 * takes the same read-then-dialog path, and the dialog's OK encodes the edited fields as hex and
 * sends a write command. Connection state lives in file-level variables shared by every instance
 * of the activity, and the receiver is registered only between onResume and onPause.
 */
package ins.app.ins_nfc_ble.ble

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ins.app.ins_nfc_ble.R
import kotlin.math.roundToInt

/**
 * Declared at file level rather than in the class, so one value is shared by every instance of
 * TracerCellActivity and outlives a finished or re-created screen for as long as the process runs.
 * Only the SERVICES_DISCOVERED branch of gattUpdateReceiver sets it to true, and only the
 * DISCONNECTED branch sets it to false. onCreate reads it to decide whether to bind the service
 * again, and the read step of both parameter flows also checks it before sending.
 */
private var connected = false

/**
 * Set from the launching intent in onCreate and passed with deviceType to every Helper.log call in
 * this file. deviceName is also the entry that the two list buttons add to
 * Helper.device_filter_list.
 */
private var deviceName = ""
private var deviceType = ""

/**
 * Message that the disconnect button passes to Helper.log. onCreate sets it together with that
 * button's label, choosing the wording from Helper.isblackList.
 */
private var disconnectTxt = ""

/**
 * Address the service is asked to connect to, in onServiceConnected and again in onResume.
 * onCreate fills it by calling toString() on a nullable extra, so a missing extra yields the text
 * "null" rather than a null reference.
 */
private var deviceAddress = ""

/**
 * Initialized once, when the file's top-level properties are first loaded, so all instances share
 * a single dialog object. The connect button shows it under the tag loading_dialog through this
 * activity's supportFragmentManager. The DISCONNECTED and SERVICES_DISCOVERED branches of the
 * receiver dismiss it.
 */
private val loadingDialog = showLoading()

/**
 * Binds to BluetoothLeService, connects to deviceAddress, and turns the tracer's hex replies into
 * values in param_list.
 *
 * Control screen for one BLE device. It is identified by the address, name and type passed in the
 * intent. Every command button does nothing unless connected.
 *
 * Activity that lets the user pick a tracer parameter and shows its values from param_list in
 * read-only dialogs.
 */
class TracerCellActivity : AppCompatActivity() {

    // Bound service instance, non-null only between onServiceConnected and onServiceDisconnected.
    // onResume uses it to reconnect, and onDestroy unbinds only when it is set. The black-list and
    // disconnect buttons dereference it with !! after checking the shared connected flag.
    private var bluetoothService: BluetoothLeService? = null

    // Code to manage Service lifecycle.
    private val serviceConnection = object : ServiceConnection {

        // Runs once a bind started by the connect button or by onCreate completes. The cast
        // requires the service to hand back its BluetoothLeService.LocalBinder. If initialize()
        // returns false, the screen shows a toast and closes. Otherwise connect() is issued, and
        // its outcome comes back later through gattUpdateReceiver rather than as a return value.
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
            bluetoothService?.let {
                if (!it.initialize())
                {
                    Toast.makeText(applicationContext,"Unable to initialize Bluetooth",Toast.LENGTH_SHORT).show()
                    finish()
                    // A return inside the inline let block leaves onServiceConnected itself, so
                    // connect() is skipped after a failed initialize().
                    return
                }
                it.connect(deviceAddress)
            }
        }

        // The platform calls this when the service's process ends unexpectedly, not after
        // unbindService. Clearing the field makes onDestroy skip unbindService and turns
        // onResume's reconnect into a no-op.
        override fun onServiceDisconnected(componentName: ComponentName) {
            bluetoothService = null
        }
    }

    // Handles GATT events and the answers sent by the tracer.
    private val gattUpdateReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The action strings compared here are the same literals that
            // makeGattUpdateIntentFilter adds. An action missing from that filter never reaches
            // this method.
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    // This branch only logs. connected stays false until services are discovered,
                    // so the command buttons remain inactive between the link coming up and the
                    // end of service discovery.
                    Helper.log(applicationContext, "Connection state : Connected",deviceName,deviceType)
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // Clearing the shared flag means the next instance's onCreate will not rebind.
                    // finish() then closes this screen, so a lost link ends it.
                    connected = false
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"Disconnected",Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.disconnected)
                    Helper.log(applicationContext,"Connection state : Disconnected",deviceName,deviceType)
                    finish()
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    // The only place where the shared flag becomes true, which enables the buttons
                    // and the read commands.
                    connected = true
                    updateConnectionState(R.string.connected)
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {

                    Log.d("Bluetooth","ACTION AVAILABLE")
                    // The answer is a hex string carried in the EXTRA_DATA extra. It is null when
                    // the extra is missing; then only the toast below appears and nothing is
                    // parsed.
                    var reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Toast.makeText(applicationContext,"ANSWER RECEIVED",Toast.LENGTH_SHORT).show()
                    if(reponse != null) {
                        // Upper-casing lets the comparisons below match whatever case the answer
                        // uses, because all their literals are uppercase. toInt(16) accepts the
                        // resulting uppercase digits as well.
                        reponse = reponse.uppercase()
                        Helper.log(applicationContext,"Answer received: " + reponse,deviceName,deviceType)
                        // The String overload writes the raw answer into answerDefault, while the
                        // Int overload writes into connectionStateDefault. Every non-null answer
                        // therefore stays visible, whether or not a branch below handles it.
                        updateConnectionState(reponse)
                        Log.e("CMD 60", reponse)

                        // Acknowledgement of a "Force" command
                        if (((Helper.cmd_force == "010903006FFF0101" || Helper.cmd_force == "0109030077FF0101") && reponse == "010A038000")
                            || (Helper.cmd_force == "3F" && reponse == "3F00")) {
                            // Helper.cmd_force is written by the three force buttons and is not
                            // cleared in this file. Any later answer equal to the acknowledgement
                            // for the last forced command therefore shows this toast again.
                            Toast.makeText(this@TracerCellActivity,"the \"Force\" command has been sent",Toast.LENGTH_SHORT).show()
                        }
                        else if (reponse.take(8) == "01050101") {
                            // The first 12 characters are the prefix, the parameter ID and its
                            // size byte, for example 01050101 + C2 + 02. Only C2 and DF are
                            // decoded. Any other clover ID matches neither test and is dropped
                            // without the Answer not expected toast.
                            val answerC2Df = reponse.take(12)
                            if (answerC2Df == "01050101C202") {
                                // Values are stored only when Helper.cmd_write still holds the
                                // read command for this parameter, so an answer that arrives after
                                // another command was sent is ignored. The data starts at index
                                // 12, one byte per two hex characters: 01050101C2021E05 gives
                                // Timeout 0x1E = 30 and HDOP 0x05 = 5. substring throws if the
                                // answer is shorter than 16 characters.
                                if (Helper.cmd_write == "01040101C202") {
                                    val time = reponse.substring(12,14)
                                    param_list.param_C2_Timeout = time.toInt(16)
                                    val hdop = reponse.substring(14,16)
                                    param_list.param_C2_HDOP = hdop.toInt(16)
                                }
                            }
                            else if (answerC2Df == "01050101DF06") {
                                // Six one-byte values follow the header at positions 12 to 23,
                                // matching the declared size 06, so the answer must be at least 24
                                // characters long. For example, the data 030A1E020514 gives 3, 10,
                                // 30, 2, 5 and 20, in the order LTE number, standard, long, then
                                // LWM2M number, standard, long.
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
                            val answerGeneric = reponse.take(14)
                            when (answerGeneric) {
                                "010A0383012801" -> {
                                    // Only the last two characters are checked: 00 selects the
                                    // first entry of param_28 and 04 the second. Any other value
                                    // leaves param_28_value as it was, so the dialog then shows
                                    // the previous selection.
                                    if (Helper.cmd_write == "01090303012801") {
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
                                        // takeLast(4) reads the final two bytes of the answer as a
                                        // count of 30-second steps, the inverse of the write
                                        // path's division by 30. For example, an answer ending
                                        // 00F0 gives 240 × 30 = 7200. This relies on the answer
                                        // ending exactly after its two data bytes.
                                        val reponseEnable = reponse.takeLast(4)
                                        param_list.param_2D = reponseEnable.toInt(16) * 30
                                    }
                                }
                                "010A0383013701" -> {
                                    // Decoded the same way as 28: 00 picks the first entry of
                                    // param_37, 04 the second, and anything else keeps the current
                                    // value.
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
                                        // Decoded like 2D: the last four hex characters are a
                                        // count of 30-second steps, so 005A becomes 90 × 30 =
                                        // 2700.
                                        val reponseEnable = reponse.takeLast(4)
                                        param_list.param_3D = reponseEnable.toInt(16) * 30
                                    }
                                }
                                "010A038301600F" -> {
                                    if(Helper.cmd_write == "0109030301600F") {
                                        // Fifteen data bytes start at index 14, matching size 0F.
                                        // They are seven single bytes (AccConfig, Threshold,
                                        // Duration, Ts_Inc, Ts_Dec, TsVTh, SwtNM) followed by four
                                        // two-byte delays at 28, 32, 36 and 40. AccConfig is kept
                                        // as its two raw hex characters, because the write path
                                        // sends that text back unconverted; the other fields
                                        // become numbers. The answer must be at least 44
                                        // characters long.
                                        param_list.param_60_AccConfig = reponse.substring(14,16)
                                        param_list.param_60_Threshold = reponse.substring(16,18).toInt(16)
                                        // The duration byte counts steps of 40: 01 gives 40, 02
                                        // gives 80 and 03 gives 120, which select the first,
                                        // second and third entries of param_60_Duration. Any other
                                        // byte leaves param_60_Duration_value unchanged.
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
                                        // Each delay is a two-byte big-endian value written as
                                        // four hex characters, so 0064 becomes 100 and 012C
                                        // becomes 300.
                                        param_list.param_60_OnDelay = reponse.substring(28,32).toInt(16)
                                        param_list.param_60_StartDelay = reponse.substring(32,36).toInt(16)
                                        param_list.param_60_ContDelay = reponse.substring(36,40).toInt(16)
                                        param_list.param_60_StopDelay = reponse.substring(40,44).toInt(16)
                                    }
                                }
                                "010A0383017D04" -> {
                                    if(Helper.cmd_write == "01090303017D04") {
                                        // Four single bytes at positions 14 to 21, matching size
                                        // 04. For example, 0A141E28 gives 10, 20, 30 and 40.
                                        param_list.param_7D_Threshold = reponse.substring(14,16).toInt(16)
                                        param_list.param_7D_Duration = reponse.substring(16,18).toInt(16)
                                        param_list.param_7D_DetectTimeout = reponse.substring(18,20).toInt(16)
                                        param_list.param_7D_EndTimeout = reponse.substring(20,22).toInt(16)
                                    }
                                }
                                "010A0383017E03" -> {
                                    if(Helper.cmd_write == "01090303017E03") {
                                        // The first two data bytes form one threshold number. Only
                                        // the eight listed values select an entry of
                                        // param_7E_Threshold; for example, 00FA = 250 selects the
                                        // third, and any other number keeps the old selection. The
                                        // third byte counts steps of 10, so 0F becomes 150, which
                                        // the write path divides by 10 again before sending.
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
                                        param_list.param_7E_Duration = reponse.substring(18,20).toInt(16) * 10
                                    }
                                }
                                "010A0383017F04" -> {
                                    if(Helper.cmd_write == "01090303017F04") {
                                        // The threshold byte at index 14 maps in reverse order: 80
                                        // selects index 0, 70 index 1, 60 index 2 and 50 index 3,
                                        // and other values keep the old selection. The two-byte
                                        // delay follows at 16 to 19, for example 012C = 300. The
                                        // fourth byte at index 20 is not read; the write path
                                        // always sends 06 there.
                                        val reponseThreshold = reponse.substring(14,16).toInt(16)
                                        when (reponseThreshold) {
                                            50 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[3]
                                            60 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[2]
                                            70 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[1]
                                            80 -> param_list.param_7F_Threshold_value = param_list.param_7F_Threshold[0]
                                        }
                                        param_list.param_7F_Delay = reponse.substring(16,20).toInt(16)
                                    }
                                }
                                "010A038301F407" -> {
                                    if(Helper.cmd_write == "0109030301F407") {
                                        // The first data byte is split into eight flags, bit 7
                                        // first, which is the inverse of booleansToByte. For
                                        // example, A1 = 161 = 1010 0001 sets b7, b5 and b0 true
                                        // and the other five false.
                                        val configByte = reponse.substring(14,16).toInt(16)
                                        param_list.param_F4_Configuration_b7 = ((configByte shr 7) and 1) == 1
                                        param_list.param_F4_Configuration_b6 = ((configByte shr 6) and 1) == 1
                                        param_list.param_F4_Configuration_b5 = ((configByte shr 5) and 1) == 1
                                        param_list.param_F4_Configuration_b4 = ((configByte shr 4) and 1) == 1
                                        param_list.param_F4_Configuration_b3 = ((configByte shr 3) and 1) == 1
                                        param_list.param_F4_Configuration_b2 = ((configByte shr 2) and 1) == 1
                                        param_list.param_F4_Configuration_b1 = ((configByte shr 1) and 1) == 1
                                        param_list.param_F4_Configuration_b0 = ((configByte shr 0) and 1) == 1
                                        // MaxWifi and MiniWifi are single bytes. LocValidity and
                                        // LocTimeout are two-byte counts of 5-second steps, so
                                        // 000C becomes 12 × 5 = 60. That makes seven bytes in all,
                                        // matching size 07.
                                        param_list.param_F4_MaxWifi = reponse.substring(16,18).toInt(16)
                                        param_list.param_F4_MiniWifi = reponse.substring(18,20).toInt(16)
                                        param_list.param_F4_LocValidity = reponse.substring(20,24).toInt(16) * 5
                                        param_list.param_F4_LocTimeout = reponse.substring(24,28).toInt(16) * 5
                                    }
                                }
                            }
                        }
                        else if (reponse.take(2) == "81") {
                            val number = reponse.substring(2,6)
                            val version = reponse.substring(8,14)
                            // The version layout is inflated fresh for each such answer, so every
                            // 81 answer opens its own dialog.
                            val dialogViewVersion = layoutInflater.inflate(R.layout.version, null)
                            val fw_number = dialogViewVersion.findViewById<TextView>(R.id.FW_number)
                            val fw_version = dialogViewVersion.findViewById<TextView>(R.id.FW_version)
                            fw_number.text = number
                            fw_version.text = version
                            // The dialog is built on the activity, not on applicationContext,
                            // because an AlertDialog needs an activity window.
                            val dial: AlertDialog = AlertDialog.Builder(this@TracerCellActivity)
                                .setTitle("Version Infos")
                                .setView(dialogViewVersion)
                                .setNegativeButton("Return",null)
                                .create()
                            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }
                        else {
                            // Reached only when neither the force acknowledgement nor any of the
                            // three prefix tests matched. An answer that passes a prefix test but
                            // carries an unknown ID, or arrives with a non-matching
                            // Helper.cmd_write, ends without any toast.
                            Toast.makeText(this@TracerCellActivity,"Answer not expected",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }


    // Copies the three intent extras into the file-level fields, wires every button and sets the
    // disconnect label. The service is not bound here unless the shared connected flag is already
    // true; otherwise binding waits for the connect button.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tracer_cell_layout)
        deviceAddress = this.intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS).toString()
        deviceName = this.intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME).toString()
        deviceType = this.intent.getStringExtra(SelectDeviceActivity.EXTRA_TYPE).toString()

        // A new instance (re-created, or opened again) while connected binds the service again
        if(connected) {
            // onServiceConnected then runs initialize() and connect(deviceAddress) again, using
            // the address from this instance's intent.
            bindService(Intent(this, BluetoothLeService::class.java), serviceConnection, BIND_AUTO_CREATE)
        }

        //DefaultTab Binding
        //Read
        val btn_read_generic = findViewById<Button>(R.id.ReadGeneric)
        // Generic lists param_list.generic_param, and its reads use the 0109030301 prefix. Clover
        // lists clover_param, and its reads use 01040101.
        btn_read_generic.setOnClickListener {
            if(connected) {
                showReadParam(true)
            }
        }
        val btn_read_clover = findViewById<Button>(R.id.ReadClover)
        btn_read_clover.setOnClickListener {
            if(connected) {
               showReadParam(false)
            }
        }
        //Write
        val btn_write_generic = findViewById<Button>(R.id.WriteGeneric)
        // The write buttons follow the same split. The chosen parameter is read first, then opened
        // in an editable dialog whose OK sends the write.
        btn_write_generic.setOnClickListener {
            if(connected) {
                showWriteParam(true)
            }
        }
        val btn_write_clover = findViewById<Button>(R.id.WriteClover)
        btn_write_clover.setOnClickListener {
            if(connected) {
               showWriteParam(false)
            }
        }
        // Each of the three force buttons sends one fixed command and then records it in
        // Helper.cmd_force. The receiver compares that value with the answer to decide on the
        // acknowledgement toast. These buttons leave Helper.cmd_write unchanged.
        val btn_force_localization = findViewById<Button>(R.id.forceLocalizationEvent)
        btn_force_localization.setOnClickListener {
            if(connected) {
                Helper.writeCMD("3F", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 3F",
                    deviceName,
                    deviceType
                )
                // The acknowledgement expected for 3F is 3F00.
                Helper.cmd_force = "3F"
            }
        }
        val btn_force_very_long = findViewById<Button>(R.id.forceVeryLong)
        btn_force_very_long.setOnClickListener {
            if(connected) {
                Helper.writeCMD("0109030077FF0101", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 0109030077FF0101",
                    deviceName,
                    deviceType
                )
                // This command and the keep-alive command below both expect the answer 010A038000.
                Helper.cmd_force = "0109030077FF0101"
            }
        }
        val btn_force_keep = findViewById<Button>(R.id.forceKeepAlive)
        btn_force_keep.setOnClickListener {
            if(connected) {
                Helper.writeCMD("010903006FFF0101", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 010903006FFF0101",
                    deviceName,
                    deviceType
                )
                Helper.cmd_force = "010903006FFF0101"
            }
        }
        val btn_connect = findViewById<Button>(R.id.controlConnectDefault)
        // Shows the shared loading dialog and the pending state, then binds with BIND_AUTO_CREATE,
        // which creates the service if it is not running. The connection completes in
        // serviceConnection. The receiver dismisses the dialog on service discovery or on
        // disconnection.
        btn_connect.setOnClickListener {
            if(!connected) {
                loadingDialog.show(supportFragmentManager, "loading_dialog")
                updateConnectionState(R.string.pending)
                val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
                bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)
            }
        }
        val btn_version = findViewById<Button>(R.id.controlVersionDefault)
        // Sends the one-byte command 01 without setting Helper.cmd_write. Answers starting 81 open
        // the version dialog in the receiver.
        btn_version.setOnClickListener {
            if(connected) {
                Helper.writeCMD("01", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 01",
                    deviceName,
                    deviceType
                )
            }
        }
        val add_black = findViewById<Button>(R.id.add_black_default)
        // Works without a connection, but needs Helper.isListed() to be true. This file only ever
        // sets Helper.addBlackList to true, so after the first addition, further presses here show
        // the already-added toast instead of adding again.
        add_black.setOnClickListener {
            if(Helper.isListed()) {
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true
                    Helper.log(
                        this.applicationContext,
                        "Device added to the list",
                        deviceName,
                        deviceType
                    )
                    Toast.makeText(
                        this.applicationContext,
                        "Device added to the list",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this.applicationContext,
                        "Device already added to the list",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    this.applicationContext,
                    "No list file has been selected",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        val send_user_frame = findViewById<Button>(R.id.send_user_frame)
        // Sends free text typed by the user. Helper.cmd_write becomes user, which matches none of
        // the read commands, so the receiver stores nothing from the answer. The answer still
        // appears in answerDefault and may hit the force, version or Answer not expected branches.
        send_user_frame.setOnClickListener {
            if(connected) {
                val dialogViewVersion = layoutInflater.inflate(R.layout.send_user_frame, null)
                val cmd: TextView = dialogViewVersion.findViewById<TextView>(R.id.cmd)
                var dial = AlertDialog.Builder(this)
                    .setTitle("Send a personalised CMD")
                    .setView(dialogViewVersion)
                    .setPositiveButton("Send") { _, _ ->
                        Helper.cmd_write = "user"
                        // The text is sent exactly as typed, with no hex check or case change.
                        Helper.writeCMD(cmd.text.toString(), this.applicationContext)
                        Helper.log(
                            this.applicationContext,
                            "CMD send : " + cmd.text,
                            deviceName,
                            deviceType
                        )
                    }
                    .setNegativeButton("Cancel", null)
                    .create()
                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
            }
        }

        val btn_black = findViewById<Button>(R.id.controlBlackDefault)
        // Visible only when Helper.isblackList was true in onCreate. When connected, it adds the
        // device name unless Helper.addBlackList is already true, then closes the service; this
        // handler does not finish the screen itself.
        btn_black.setOnClickListener {
            if(connected) {
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true

                    Helper.log(
                        this.applicationContext,
                        "Device added to black list | Disconnecting",
                        deviceName,
                        deviceType
                    )
                }
                // close() runs whether or not the name was added. In this file, finish() comes
                // only from the DISCONNECTED branch and from a failed initialize().
                bluetoothService!!.close()
            }else {
                Toast.makeText(this.applicationContext, "Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }
        val disconnect = findViewById<Button>(R.id.controlDisconnectDefault)
        // Logs disconnectTxt, whose wording onCreate chose to match the button label, then closes
        // the service. While disconnected, both this button and the black-list button only show a
        // hint toast.
        disconnect.setOnClickListener {
            if(connected) {
                Helper.log(
                    this.applicationContext,
                    disconnectTxt,
                    deviceName,
                    deviceType
                )
                bluetoothService!!.close()
            }else {
                Toast.makeText(this.applicationContext, "Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }

        // Evaluated once per onCreate. When Helper.isblackList is set, the black-list button
        // appears and the disconnect button becomes the not-add variant, with disconnectTxt set to
        // match.
        if(Helper.isblackList){
            btn_black.visibility = View.VISIBLE
            disconnect.text = getString(R.string.not_add_to_black_list)
            disconnectTxt = "Device not added to black list | Disconnecting"
        } else {
            btn_black.visibility = View.GONE
            disconnect.text = getString(R.string.disconnect)
            disconnectTxt = "Disconnecting"
        }
    }

    // First step of a read: a picker dialog whose OK hands the spinner and the generic flag to
    // showReadParamClick. Nothing is sent until OK is pressed.
    private fun showReadParam(generic: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.read_param, null)
        val spinner = dialogView.findViewById<Spinner>(R.id.read_param_choice)
        // The generic flag chooses both the options shown and, through showReadParamClick, how the chosen
        // item is read.
        val options_R = when(generic){
            true -> param_list.generic_param
            false -> param_list.clover_param
        }
        // Each entry is shown by its toString. showReadParamClick later takes the last two
        // characters of that text as the parameter ID, so every entry must end with its hex ID.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options_R)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        val dial =  AlertDialog.Builder(this)
            .setTitle("Select your options")
            .setView(dialogView)
            .setPositiveButton("OK") { di, i ->
                showReadParamClick(spinner, generic, this, di, i)
            }
            .setNegativeButton("Cancel", null)
            .create()
        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dial.show()
    }


    // Second step of a read: builds and sends the read command for the chosen ID, then after 250
    // ms opens a read-only dialog filled from param_list. di and i are not used. The dialog opens
    // even when disconnected, and then shows whatever param_list already holds.
    private fun showReadParamClick(
        spinner: Spinner, generic: Boolean, activity : TracerCellActivity, di: DialogInterface, i: Int
    ) {
        val selectedOption = spinner.selectedItem.toString()
        // For example, an entry ending in 60 gives paramID 60.
        val paramID = selectedOption.takeLast(2)

        var paramSize = ""

        // paramSize is the data length in bytes as two hex digits, for example 0F = 15 for 60. The
        // same table appears in showWriteParamChoice, and the sizes are repeated in the receiver's
        // answer keys such as 010A038301600F, so a change here must be made in all three places.
        // For an unlisted ID, the command is sent without a size byte.
        when(paramID){
            "28" -> {paramSize = "01"}
            "2D" -> {paramSize = "02"}
            "37" -> {paramSize = "01"}
            "3D" -> {paramSize = "02"}
            "60" -> {paramSize = "0F"}
            "7D" -> {paramSize = "04"}
            "7E" -> {paramSize = "03"}
            "7F" -> {paramSize = "04"}
            "C2" -> {paramSize = "02"}
            "DF" -> {paramSize = "06"}
            "F4" -> {paramSize = "07"}
        }

        if(connected){
            var cmd : String

            if(generic){
                // Generic read: 0109030301 + ID + size, for example 01090303017E03 for 7E.
                // Helper.cmd_write is set to this exact string because the receiver stores an
                // answer only if cmd_write equals the expected read command.
                cmd = "0109030301" + paramID + paramSize
                Helper.cmd_write = cmd
                Helper.writeCMD(cmd, activity.applicationContext)
            }

            else{
                // Clover read: 01040101 + ID + size, for example 01040101C202. The receiver
                // decodes clover answers only for C2 and DF.
                cmd = "01040101" + paramID + paramSize
                Helper.cmd_write = cmd
                Helper.writeCMD(cmd, activity.applicationContext)
            }

            Log.e("CMD", cmd)

            Helper.log(activity.applicationContext, "CMD send : $cmd", deviceName, deviceType)
        }

        println("Option 1 sélectionnée : $selectedOption")

        // Handler() with no arguments uses the current thread's looper, here the main thread, so
        // the delayed block runs on the UI thread. The 250 ms wait gives the answer time to arrive
        // and update param_list. An answer that comes later is still stored, but this dialog
        // already shows the older values.
        val handler = Handler()
        handler.postDelayed({
            // Maps the ID to its layout. The value stays 0 for any ID not listed, and then no
            // dialog is shown.
            var layoutParamWrite = 0
            when(paramID){
                "28" -> {layoutParamWrite = R.layout.param_28}
                "2D" -> {layoutParamWrite = R.layout.param_2d}
                "37" -> {layoutParamWrite = R.layout.param_37}
                "3D" -> {layoutParamWrite = R.layout.param_3d}
                "60" -> {layoutParamWrite = R.layout.param_60}
                "7D" -> {layoutParamWrite = R.layout.param_7d}
                "7E" -> {layoutParamWrite = R.layout.param_7e}
                "7F" -> {layoutParamWrite = R.layout.param_7f}
                "C2" -> {layoutParamWrite = R.layout.param_c2}
                "DF" -> {layoutParamWrite = R.layout.param_df}
                "F4" -> {layoutParamWrite = R.layout.param_f4}
            }

            var dialogViewWrite : View? = null

            if(layoutParamWrite != 0) {
                // The layout is inflated without a parent, so the layout parameters of its root
                // are not applied and the AlertDialog supplies the container.
                dialogViewWrite =
                    activity.layoutInflater.inflate(layoutParamWrite, null)
            }

            if (dialogViewWrite != null) {
                when (paramID) {
                    "28" -> {
                        val param28Choice =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_28_choice)

                        val adapterParam28 = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.param_28
                        )
                        adapterParam28.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param28Choice.adapter = adapterParam28
                        // indexOf gives -1 when param_28_value is not one of the entries.
                        param28Choice.setSelection(param_list.param_28.indexOf(param_list.param_28_value))

                        // Disabling the spinner makes it display-only. With only a Return button,
                        // this dialog never sends anything.
                        param28Choice.isEnabled = false

                        // Built on the activity passed in, because this block runs later and an
                        // AlertDialog needs an activity context.
                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "2D" -> {
                        val param2DChoice = dialogViewWrite.findViewById<EditText>(R.id.param_2D_choice)
                        val param2DChoiceUnit =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_2D_choice_unit)

                        // A long-click listener that returns true consumes the long press, so no
                        // selection or paste menu appears. A non-focusable EditText cannot take
                        // keyboard input. Together, they make the field display-only.
                        param2DChoice.setOnLongClickListener { true }
                        param2DChoice.isFocusable = false

                        param2DChoiceUnit.isEnabled = false

                        val adapterParamInfoUnit = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.info_unit
                        )
                        adapterParamInfoUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param2DChoiceUnit.adapter = adapterParamInfoUnit

                        // param_2D is shown as the number the receiver stored (the step count
                        // times 30). The unit spinner is set from info_unit_value, and the number
                        // is not converted into that unit here.
                        param2DChoice.setText(param_list.param_2D.toString())
                        param2DChoiceUnit.setSelection(param_list.info_unit.indexOf(param_list.info_unit_value))

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "37" -> {
                        val param37Choice =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_37_choice)

                        param37Choice.isEnabled = false

                        val adapterParam37 = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.param_37
                        )
                        adapterParam37.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param37Choice.adapter = adapterParam37
                        // Same read-only pattern as 28, using param_37 and param_37_value.
                        param37Choice.setSelection(param_list.param_37.indexOf(param_list.param_37_value))

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param ${paramID}")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "3D" -> {
                        val param3DChoice = dialogViewWrite.findViewById<EditText>(R.id.param_3D_choice)
                        val param3DChoiceUnit =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_3D_choice_unit)

                        param3DChoice.setOnLongClickListener { true }
                        param3DChoice.isFocusable = false

                        param3DChoiceUnit.isEnabled = false

                        val adapterParamInfoUnit = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.info_unit
                        )
                        adapterParamInfoUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param3DChoiceUnit.adapter = adapterParamInfoUnit

                        // Shows param_3D exactly as stored, next to the unit preselected from
                        // info_unit_value, as for 2D.
                        param3DChoice.setText(param_list.param_3D.toString())
                        param3DChoiceUnit.setSelection(param_list.info_unit.indexOf(param_list.info_unit_value))

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "60" -> {
                        val param60ChoiceAccConfig =
                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_accConfig)
                        val param60ChoiceThreshold =
                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_threshold)
                        val param60ChoiceDuration =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_60_choice_duration)
                        val param60ChoiceTsInc = dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_ts_inc)
                        val param60ChoiceTsDec = dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_ts_dec)
                        val param60ChoiceTsVth = dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_ts_v_th)
                        val param60ChoiceSwtNm = dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_swt_nm)
                        val param60ChoiceOnDelay =
                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_on_delay)
                        val param60ChoiceStartDelay =
                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_start_delay)
                        val param60ChoiceContDelay =
                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_cont_delay)
                        val param60ChoiceStopDelay =
                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_stop_delay)

                        // The same display-only treatment is applied to every text field of
                        // parameter 60, and the duration spinner is disabled.
                        param60ChoiceAccConfig.setOnLongClickListener { true }
                        param60ChoiceAccConfig.isFocusable = false

                        param60ChoiceThreshold.setOnLongClickListener { true }
                        param60ChoiceThreshold.isFocusable = false

                        param60ChoiceDuration.isEnabled = false

                        param60ChoiceTsInc.setOnLongClickListener { true }
                        param60ChoiceTsInc.isFocusable = false

                        param60ChoiceTsDec.setOnLongClickListener { true }
                        param60ChoiceTsDec.isFocusable = false

                        param60ChoiceTsVth.setOnLongClickListener { true }
                        param60ChoiceTsVth.isFocusable = false

                        param60ChoiceSwtNm.setOnLongClickListener { true }
                        param60ChoiceSwtNm.isFocusable = false

                        param60ChoiceOnDelay.setOnLongClickListener { true }
                        param60ChoiceOnDelay.isFocusable = false

                        param60ChoiceStartDelay.setOnLongClickListener { true }
                        param60ChoiceStartDelay.isFocusable = false

                        param60ChoiceContDelay.setOnLongClickListener { true }
                        param60ChoiceContDelay.isFocusable = false

                        param60ChoiceStopDelay.setOnLongClickListener { true }
                        param60ChoiceStopDelay.isFocusable = false

                        val adapterParam60Duration = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.param_60_Duration
                        )
                        adapterParam60Duration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param60ChoiceDuration.adapter = adapterParam60Duration

                        // AccConfig is shown as its raw two hex characters, while the other fields
                        // show decimal numbers converted from the answer.
                        param60ChoiceAccConfig.setText(param_list.param_60_AccConfig)
                        param60ChoiceThreshold.setText(param_list.param_60_Threshold.toString())
                        param60ChoiceTsInc.setText(param_list.param_60_Ts_Inc.toString())
                        param60ChoiceTsDec.setText(param_list.param_60_Ts_Dec.toString())
                        param60ChoiceTsVth.setText(param_list.param_60_TsVTh.toString())
                        param60ChoiceSwtNm.setText(param_list.param_60_SwtNM.toString())
                        param60ChoiceOnDelay.setText(param_list.param_60_OnDelay.toString())
                        param60ChoiceStartDelay.setText(param_list.param_60_StartDelay.toString())
                        param60ChoiceContDelay.setText(param_list.param_60_ContDelay.toString())
                        param60ChoiceStopDelay.setText(param_list.param_60_StopDelay.toString())

                        // Preselects the duration entry that the receiver chose from the duration
                        // byte; indexOf returns -1 if the stored value is not an entry.
                        param60ChoiceDuration.setSelection(param_list.param_60_Duration.indexOf(param_list.param_60_Duration_value))

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "7D" -> {
                        val param7DChoiceThreshold =
                            dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_threshold)
                        val param7DChoiceDuration =
                            dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_duration)
                        val param7DChoiceDetect = dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_detect)
                        val param7DChoiceEnd = dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_end)

                        param7DChoiceThreshold.setOnLongClickListener { true }
                        param7DChoiceThreshold.isFocusable = false

                        param7DChoiceDuration.setOnLongClickListener { true }
                        param7DChoiceDuration.isFocusable = false

                        param7DChoiceDetect.setOnLongClickListener { true }
                        param7DChoiceDetect.isFocusable = false

                        param7DChoiceEnd.setOnLongClickListener { true }
                        param7DChoiceEnd.isFocusable = false

                        // Four decimal values that the receiver decoded from the 7D answer.
                        param7DChoiceThreshold.setText(param_list.param_7D_Threshold.toString())
                        param7DChoiceDuration.setText(param_list.param_7D_Duration.toString())
                        param7DChoiceDetect.setText(param_list.param_7D_DetectTimeout.toString())
                        param7DChoiceEnd.setText(param_list.param_7D_EndTimeout.toString())

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "7E" -> {
                        val param7EChoiceThreshold =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_7E_choice_threshold)
                        val param7EChoiceDuration =
                            dialogViewWrite.findViewById<EditText>(R.id.param_7E_choice_duration)

                        param7EChoiceThreshold.isEnabled = false

                        param7EChoiceDuration.setOnLongClickListener { true }
                        param7EChoiceDuration.isFocusable = false

                        val adapterParam7EThreshold = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.param_7E_Threshold
                        )

                        adapterParam7EThreshold.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param7EChoiceThreshold.adapter = adapterParam7EThreshold
                        // The threshold spinner shows the entry the receiver picked from the
                        // numeric threshold. The duration field shows the step count multiplied by
                        // 10.
                        param7EChoiceThreshold.setSelection(param_list.param_7E_Threshold.indexOf(param_list.param_7E_Threshold_value))

                        param7EChoiceDuration.setText(param_list.param_7E_Duration.toString())

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "7F" -> {
                        val param7FChoiceThreshold =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_7F_choice_threshold)
                        val param7FChoiceDuration =
                            dialogViewWrite.findViewById<EditText>(R.id.param_7F_choice_duration)

                        param7FChoiceThreshold.isEnabled = false

                        param7FChoiceDuration.setOnLongClickListener { true }
                        param7FChoiceDuration.isFocusable = false

                        val adapterParam7FThreshold = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.param_7F_Threshold
                        )
                        adapterParam7FThreshold.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param7FChoiceThreshold.adapter = adapterParam7FThreshold
                        // Preselects the entry the receiver mapped from the threshold byte; the
                        // mapping runs from 80 down to 50 across indexes 0 to 3.
                        param7FChoiceThreshold.setSelection(param_list.param_7F_Threshold.indexOf(param_list.param_7F_Threshold_value))

                        // The field named duration holds param_7F_Delay, the two-byte value from
                        // the answer.
                        param7FChoiceDuration.setText(param_list.param_7F_Delay.toString())

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "C2" -> {
                        val paramC2ChoiceTimeout =
                            dialogViewWrite.findViewById<EditText>(R.id.param_C2_choice_Timeout)
                        val paramC2ChoiceHdop = dialogViewWrite.findViewById<EditText>(R.id.param_C2_choice_HDOP)

                        paramC2ChoiceTimeout.setOnLongClickListener { true }
                        paramC2ChoiceTimeout.isFocusable = false

                        paramC2ChoiceHdop.setOnLongClickListener { true }
                        paramC2ChoiceHdop.isFocusable = false

                        paramC2ChoiceTimeout.setText(param_list.param_C2_Timeout.toString())
                        paramC2ChoiceHdop.setText(param_list.param_C2_HDOP.toString())

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "DF" -> {
                        val paramDFChoiceConsecutiveLTE =
                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_consecutive_lte)
                        val paramDFChoiceStandardLTE =
                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_standard_lte)
                        val paramDFChoiceLongLTE = dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_long_lte)
                        val paramDFChoiceConsecutiveLWM2M =
                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_consecutive_lwm2m)
                        val paramDFChoiceStandardLWM2M =
                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_standard_lwm2m)
                        val paramDFChoiceLongLWM2M =
                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_long_lwm2m)

                        paramDFChoiceConsecutiveLTE.setOnLongClickListener { true }
                        paramDFChoiceConsecutiveLTE.isFocusable = false

                        paramDFChoiceStandardLTE.setOnLongClickListener { true }
                        paramDFChoiceStandardLTE.isFocusable = false

                        paramDFChoiceLongLTE.setOnLongClickListener { true }
                        paramDFChoiceLongLTE.isFocusable = false

                        paramDFChoiceConsecutiveLWM2M.setOnLongClickListener { true }
                        paramDFChoiceConsecutiveLWM2M.isFocusable = false

                        paramDFChoiceStandardLWM2M.setOnLongClickListener { true }
                        paramDFChoiceStandardLWM2M.isFocusable = false

                        paramDFChoiceLongLWM2M.setOnLongClickListener { true }
                        paramDFChoiceLongLWM2M.isFocusable = false

                        paramDFChoiceConsecutiveLTE.setText(param_list.param_DF_Number_LTE.toString())
                        paramDFChoiceStandardLTE.setText(param_list.param_DF_Standard_LTE.toString())
                        paramDFChoiceLongLTE.setText(param_list.param_DF_Long_LTE.toString())
                        paramDFChoiceConsecutiveLWM2M.setText(param_list.param_DF_Number_LWM2M.toString())
                        paramDFChoiceStandardLWM2M.setText(param_list.param_DF_Standard_LWM2M.toString())
                        paramDFChoiceLongLWM2M.setText(param_list.param_DF_Long_LWM2M.toString())

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "F4" -> {
                        val paramF4Confb7 = dialogViewWrite.findViewById<Switch>(R.id.confb7)
                        val paramF4Confb6 = dialogViewWrite.findViewById<Switch>(R.id.confb6)
                        val paramF4Confb5 = dialogViewWrite.findViewById<Switch>(R.id.confb5)
                        val paramF4Confb4 = dialogViewWrite.findViewById<Switch>(R.id.confb4)
                        val paramF4Confb3 = dialogViewWrite.findViewById<Switch>(R.id.confb3)
                        val paramF4Confb2 = dialogViewWrite.findViewById<Switch>(R.id.confb2)
                        val paramF4Confb1 = dialogViewWrite.findViewById<Switch>(R.id.confb1)
                        val paramF4Confb0 = dialogViewWrite.findViewById<Switch>(R.id.confb0)
                        val paramF4ChoiceMaxWifi =
                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_max_wifi)
                        val paramF4ChoiceMinWifi =
                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_min_wifi)
                        val paramF4ChoiceLocValidDelay =
                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_loc_valid_delay)
                        val paramF4ChoiceLocTimeout =
                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_loc_timeout)

                        // setClickable(false) is applied to each switch. The checked states set
                        // below are the eight flags the receiver split from the F4 configuration
                        // byte.
                        paramF4Confb7.setClickable(false)
                        paramF4Confb6.setClickable(false)
                        paramF4Confb5.setClickable(false)
                        paramF4Confb4.setClickable(false)
                        paramF4Confb3.setClickable(false)
                        paramF4Confb2.setClickable(false)
                        paramF4Confb1.setClickable(false)
                        paramF4Confb0.setClickable(false)

                        paramF4ChoiceMaxWifi.setOnLongClickListener { true }
                        paramF4ChoiceMaxWifi.isFocusable = false

                        paramF4ChoiceMinWifi.setOnLongClickListener { true }
                        paramF4ChoiceMinWifi.isFocusable = false

                        paramF4ChoiceLocValidDelay.setOnLongClickListener { true }
                        paramF4ChoiceLocValidDelay.isFocusable = false

                        paramF4ChoiceLocTimeout.setOnLongClickListener { true }
                        paramF4ChoiceLocTimeout.isFocusable = false

                        paramF4Confb7.isChecked = param_list.param_F4_Configuration_b7
                        paramF4Confb6.isChecked = param_list.param_F4_Configuration_b6
                        paramF4Confb5.isChecked = param_list.param_F4_Configuration_b5
                        paramF4Confb4.isChecked = param_list.param_F4_Configuration_b4
                        paramF4Confb3.isChecked = param_list.param_F4_Configuration_b3
                        paramF4Confb2.isChecked = param_list.param_F4_Configuration_b2
                        paramF4Confb1.isChecked = param_list.param_F4_Configuration_b1
                        paramF4Confb0.isChecked = param_list.param_F4_Configuration_b0
                        paramF4ChoiceMaxWifi.setText(param_list.param_F4_MaxWifi.toString())
                        paramF4ChoiceMinWifi.setText(param_list.param_F4_MiniWifi.toString())
                        // LocValidity and LocTimeout are shown already multiplied by 5 from their
                        // step counts.
                        paramF4ChoiceLocValidDelay.setText(param_list.param_F4_LocValidity.toString())
                        paramF4ChoiceLocTimeout.setText(param_list.param_F4_LocTimeout.toString())

                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }
                }
            }
        }, 250)
    }

    /**
     * Opens the picker listing either the generic or the clover parameters. OK hands the chosen
     * entry to showWriteParamChoice.
     */
    private fun showWriteParam(generic: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.write_param, null)

        val spinner = dialogView.findViewById<Spinner>(R.id.write_param_choice)

        val options : List<String>

        if (generic){
            options = param_list.generic_param
        }
        else{
            options = param_list.clover_param
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // OK passes the spinner, the generic flag, this dialog and the button index to
        // showWriteParamChoice; Cancel just closes.
        val dial = AlertDialog.Builder(this)
            .setTitle("Select your options")
            .setView(dialogView)
            .setPositiveButton("OK") { di, i -> showWriteParamChoice(spinner, generic, this, di, i) }
            .setNegativeButton("Cancel", null)
            .create()
        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dial.show()
    }

                    /**
                     * Sends a read command for the chosen parameter, then opens an editor whose
                     * OK sends the matching write command. Its last two arguments follow the
                     * DialogInterface.OnClickListener order of dialog, which.
                     *
                     * The parameter ID is the last two characters of the selected spinner entry,
                     * so every entry must end with its two-character hex ID. For example, an entry
                     * ending in "7E" selects parameter 7E. paramSize is that parameter's data
                     * length in bytes, written as two hex digits: "0F" is 15 bytes for 60, and
                     * "03" is 3 bytes for 7E. An ID missing from the table leaves paramSize empty.
                     * The read command below is still sent when connected, and then no dialog
                     * opens.
                     */
                    private val showWriteParamChoice: (Spinner, Boolean, TracerCellActivity, DialogInterface, Int) -> Unit =
                        { spinner, toDisplayParam, activity, dialog, which ->
                        val paramID =
                            spinner.selectedItem.toString().takeLast(2)
                        var paramSize = ""
                        when (paramID) { // The length is encoded on one byte
                            "28" -> paramSize = "01"
                            "2D" -> paramSize = "02"
                            "37" -> paramSize = "01"
                            "3D" -> paramSize = "02"
                            "60" -> paramSize = "0F"
                            "7D" -> paramSize = "04"
                            "7E" -> paramSize = "03"
                            "7F" -> paramSize = "04"
                            "C2" -> paramSize = "02"
                            "DF" -> paramSize = "06"
                            "F4" -> paramSize = "07"
                        }

                        if (connected) {
                            // toDisplayParam picks the generic read or the clover read (01040101).
                            // The generic prefix 01090303 followed by 01 is the same 0109030301
                            // used in showReadParamClick. Storing the command in Helper.cmd_write
                            // lets the receiver accept the answer and refresh param_list, which
                            // fills the editor below.
                            if (toDisplayParam) {
                                var cmd =
                                    "01090303" + "01" + paramID + paramSize
                                Helper.cmd_write = cmd
                                Helper.writeCMD(cmd, applicationContext)
                                Helper.log(
                                    applicationContext,
                                    "CMD send : $cmd",
                                    deviceName,
                                    deviceType
                                )
                            } else {
                                var cmd =
                                    "01040101" + paramID + paramSize
                                Helper.cmd_write = cmd
                                Helper.writeCMD(cmd, applicationContext)
                                Helper.log(
                                    applicationContext,
                                    "CMD send : $cmd",
                                    deviceName,
                                    deviceType
                                )
                            }
                        }

                        val handler = Handler()
                        handler.postDelayed({

                            // Here the layout comes from a when expression whose else branch gives
                            // 0 for unknown IDs, so no editor opens for them.
                            val layoutParamWrite = when (paramID) {
                                "28" -> R.layout.param_28
                                "2D" -> R.layout.param_2d
                                "37" -> R.layout.param_37
                                "3D" -> R.layout.param_3d
                                "60" -> R.layout.param_60
                                "7D" -> R.layout.param_7d
                                "7E" -> R.layout.param_7e
                                "7F" -> R.layout.param_7f
                                "C2" -> R.layout.param_c2
                                "DF" -> R.layout.param_df
                                "F4" -> R.layout.param_f4
                                else -> 0
                            }

                            val dialogViewWrite: View? = if (layoutParamWrite != 0) {
                                activity.layoutInflater.inflate(layoutParamWrite, null)
                            } else {
                                null
                            }
                            if (dialogViewWrite != null) {
                                // Each editor is filled from param_list, and its OK encodes the
                                // edited values as hex and sends a write. The write prefix depends
                                // on the ID, not on toDisplayParam: C2 and DF use 01040201, and
                                // every other ID uses 0109030401. None of the editors set
                                // Helper.cmd_write, so it keeps the read command sent above.
                                when (paramID) {
                                    "28" -> {
                                        val param_28_choice =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_28_choice)

                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.param_28
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_28_choice.adapter = adapter

                                        // Starts the spinner on the value the receiver just
                                        // decoded, so pressing OK without changes writes the
                                        // current value back.
                                        param_28_choice.setSelection(
                                            param_list.param_28.indexOf(
                                                param_list.param_28_value
                                            )
                                        )

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val selectedOption =
                                                    param_28_choice.selectedItem.toString()
                                                println("Values sélectionnées : $selectedOption")


                                                var value = ""
                                                // Only the first two characters of the chosen entry
                                                // are sent, so each param_28 entry must begin with
                                                // the two hex digits to write. For an entry
                                                // beginning 04, the command is 0109030401 + 28 + 01
                                                // + 04 = 0109030401280104.
                                                value += selectedOption.take(2)

                                                val cmd =
                                                    "0109030401" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "2D" -> {
                                        val param_2D_choice =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_2D_choice)
                                        val param_2D_choice_unit =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_2D_choice_unit)

                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.info_unit
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_2D_choice_unit.adapter = adapter

                                        // The field starts with param_2D as stored (steps × 30),
                                        // and the unit spinner starts with info_unit_value.
                                        param_2D_choice.setText(param_list.param_2D.toString())
                                        param_2D_choice_unit.setSelection(
                                            param_list.info_unit.indexOf(
                                                param_list.info_unit_value
                                            )
                                        )

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val choice_unit =
                                                    param_2D_choice_unit.selectedItem.toString()
                                                // toInt throws NumberFormatException for empty or
                                                // non-digit text, and nothing in this listener
                                                // catches it.
                                                var choice =
                                                    param_2D_choice.text.toString().toInt()
                                                println("Values sélectionnées : $choice $choice_unit")

                                                // The entry is converted to seconds, rounded to a
                                                // multiple of 30 s, then sent as a count of 30-second
                                                // units. 2 h gives 7200 / 30 = 240, 45 min gives
                                                // 2700 / 30 = 90, and 95 s gives 90 / 30 = 3. A unit
                                                // not listed here (s) leaves the number as typed.
                                                when (choice_unit) {
                                                    "h" -> choice *= 3600
                                                    "ms" -> choice /= 1000
                                                    "min" -> choice *= 60
                                                }

                                                // multipleOf30s rounds to the nearest 30 s, with
                                                // halves going up, so 45 s becomes 60 s and is sent
                                                // as 2. The division by 30 gives the step count that
                                                // the receiver multiplies by 30 on the way back.
                                                choice = multipleOf30s(choice) / 30
                                                if (choice > 8640) choice = 8640 // = 72h

                                                var value = ""
                                                // toString(16) yields lowercase digits, and
                                                // padStart(4) pads to two bytes, so 240 is sent as
                                                // 00f0 after the uppercase fixed part. The 8640 cap
                                                // keeps the value within four hex digits (21c0).
                                                var value_hex = choice.toString(16)
                                                value += value_hex.padStart(4, '0')

                                                // For 2 h the full command is 01090304012D02
                                                // followed by 00f0.
                                                val cmd =
                                                    "0109030401" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()

                                    }

                                    "37" -> {
                                        val param_37_choice =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_37_choice)

                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.param_37
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_37_choice.adapter = adapter

                                        param_37_choice.setSelection(
                                            param_list.param_37.indexOf(
                                                param_list.param_37_value
                                            )
                                        )

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val selectedOption =
                                                    param_37_choice.selectedItem.toString()
                                                println("Values sélectionnées : $selectedOption")


                                                var value = ""
                                                // As for 28, the first two characters of the entry
                                                // are the byte sent for 37.
                                                value += selectedOption.take(2)

                                                val cmd =
                                                    "0109030401" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "3D" -> {
                                        val param_3D_choice =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_3D_choice)
                                        val param_3D_choice_unit =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_3D_choice_unit)

                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.info_unit
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_3D_choice_unit.adapter = adapter

                                        param_3D_choice.setText(param_list.param_3D.toString())
                                        param_3D_choice_unit.setSelection(
                                            param_list.info_unit.indexOf(
                                                param_list.info_unit_value
                                            )
                                        )

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val choice_unit =
                                                    param_3D_choice_unit.selectedItem.toString()
                                                var choice =
                                                    param_3D_choice.text.toString().toInt()
                                                println("Values sélectionnées : $choice $choice_unit")

                                                // Same conversion as 2D, and ms uses integer
                                                // division: 1500 ms becomes 1 s, which rounds to 0
                                                // steps. 10 min gives 600 / 30 = 20, sent as 0014.
                                                when (choice_unit) {
                                                    "h" -> choice *= 3600
                                                    "ms" -> choice /= 1000
                                                    "min" -> choice *= 60
                                                }

                                                choice = multipleOf30s(choice) / 30
                                                if (choice > 8640) choice = 8640 // = 72h

                                                var value = ""
                                                var value_hex = choice.toString(16)
                                                value += value_hex.padStart(4, '0')

                                                val cmd =
                                                    "0109030401" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()

                                    }

                                    "60" -> {
                                        val param_60_choice_accConfig =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_accConfig)
                                        val param_60_choice_threshold =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_threshold)

                                        val param_60_choice_duration =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_60_choice_duration)
                                        val param_60_choice_ts_inc =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_ts_inc)
                                        val param_60_choice_ts_dec =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_ts_dec)

                                        val param_60_choice_ts_v_th =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_ts_v_th)
                                        val param_60_choice_swt_nm =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_swt_nm)
                                        val param_60_choice_on_delay =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_on_delay)
                                        val param_60_choice_start_delay =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_start_delay)
                                        val param_60_choice_cont_delay =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_cont_delay)
                                        val param_60_choice_stop_delay =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_60_choice_stop_delay)


                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.param_60_Duration
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_60_choice_duration.adapter = adapter

                                        param_60_choice_accConfig.setText(param_list.param_60_AccConfig)
                                        param_60_choice_threshold.setText(param_list.param_60_Threshold.toString())

                                        param_60_choice_ts_inc.setText(param_list.param_60_Ts_Inc.toString())
                                        param_60_choice_ts_dec.setText(param_list.param_60_Ts_Dec.toString())

                                        param_60_choice_ts_v_th.setText(param_list.param_60_TsVTh.toString())
                                        param_60_choice_swt_nm.setText(param_list.param_60_SwtNM.toString())
                                        param_60_choice_on_delay.setText(param_list.param_60_OnDelay.toString())
                                        param_60_choice_start_delay.setText(param_list.param_60_StartDelay.toString())
                                        param_60_choice_cont_delay.setText(param_list.param_60_ContDelay.toString())
                                        param_60_choice_stop_delay.setText(param_list.param_60_StopDelay.toString())

                                        param_60_choice_duration.setSelection(
                                            param_list.param_60_Duration.indexOf(
                                                param_list.param_60_Duration_value
                                            )
                                        )

                                        // The listener object keeps the eleven fields plus the ID
                                        // and size, and on OK calls writeParamSettingsClick.
                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton(
                                                "OK", ParamWrite60Listener(
                                                    param_60_choice_accConfig,
                                                    param_60_choice_threshold,
                                                    param_60_choice_duration,
                                                    param_60_choice_ts_inc,
                                                    param_60_choice_ts_dec,
                                                    param_60_choice_ts_v_th,
                                                    param_60_choice_swt_nm,
                                                    param_60_choice_on_delay,
                                                    param_60_choice_start_delay,
                                                    param_60_choice_cont_delay,
                                                    param_60_choice_stop_delay,
                                                    paramID,
                                                    paramSize,
                                                    activity
                                                )
                                            )
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()

                                    }

                                    "7D" -> {
                                        val param_7D_choice_threshold =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_threshold)
                                        val param_7D_choice_duration =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_duration)
                                        val param_7D_choice_detect =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_detect)
                                        val param_7D_choice_end =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_7D_choice_end)

                                        param_7D_choice_threshold.setText(param_list.param_7D_Threshold.toString())
                                        param_7D_choice_duration.setText(param_list.param_7D_Duration.toString())
                                        param_7D_choice_detect.setText(param_list.param_7D_DetectTimeout.toString())
                                        param_7D_choice_end.setText(param_list.param_7D_EndTimeout.toString())

                                        // ParamWrite7DListener forwards the four fields, with the
                                        // ID and size, to writeParamOptionClick.
                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton(
                                                "OK", ParamWrite7DListener(
                                                    param_7D_choice_threshold,
                                                    param_7D_choice_duration,
                                                    param_7D_choice_detect,
                                                    param_7D_choice_end,
                                                    paramID,
                                                    paramSize,
                                                    activity
                                                )
                                            )
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "7E" -> {
                                        val param_7E_choice_threshold =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_7E_choice_threshold)
                                        val param_7E_choice_duration =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_7E_choice_duration)

                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.param_7E_Threshold
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_7E_choice_threshold.adapter = adapter

                                        param_7E_choice_threshold.setSelection(
                                            param_list.param_7E_Threshold.indexOf(
                                                param_list.param_7E_Threshold_value
                                            )
                                        )
                                        // The duration field shows param_7E_Duration, which the
                                        // receiver already multiplied by 10, so it is on the same
                                        // scale that OK divides by 10 again.
                                        param_7E_choice_duration.setText(param_list.param_7E_Duration.toString())

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val selectedOption =
                                                    param_7E_choice_threshold.selectedItem.toString()
                                                val choice_duration = param_7E_choice_duration.text
                                                println("Option 1 sélectionnée : $selectedOption $choice_duration")

                                                var value = ""
                                                // Each threshold entry is parsed as a decimal number
                                                // and sent as two bytes, so an entry 250 becomes
                                                // 00fa. An entry that is not a plain number makes
                                                // toInt throw.
                                                var temp = selectedOption.toInt().toString(16)
                                                value += temp.padStart(4, '0')
                                                // The duration is rounded to 10 ms steps and capped
                                                // at 63 steps: 154 ms gives 15 steps, sent as 0f,
                                                // and 1000 ms gives 100 steps, capped to 63 (3f).
                                                // Two threshold bytes plus one duration byte make
                                                // the declared size 03.
                                                var duration =
                                                    multipleOf10ms(choice_duration.toString().toInt()) / 10

                                                if (duration > 63) duration = 63 // = 630ms
                                                value += duration.toString(16).padStart(2, '0')

                                                val cmd =
                                                    "0109030401" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "7F" -> {
                                        val param_7F_choice_threshold =
                                            dialogViewWrite.findViewById<Spinner>(R.id.param_7F_choice_threshold)
                                        val param_7F_choice_duration =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_7F_choice_duration)

                                        val adapter = ArrayAdapter(
                                            activity,
                                            android.R.layout.simple_spinner_item,
                                            param_list.param_7F_Threshold
                                        )
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                        param_7F_choice_threshold.adapter = adapter

                                        param_7F_choice_threshold.setSelection(
                                            param_list.param_7F_Threshold.indexOf(
                                                param_list.param_7F_Threshold_value
                                            )
                                        )
                                        param_7F_choice_duration.setText(param_list.param_7F_Delay.toString())

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val selectedOption =
                                                    param_7F_choice_threshold.selectedItem.toString()
                                                val choice_duration = param_7F_choice_duration.text
                                                println("Option 1 sélectionnée : $selectedOption $choice_duration")

                                                var value = ""
                                                // The threshold is sent as one byte and the delay as
                                                // two bytes, followed by the fixed 06: four bytes in
                                                // all, as size 04 declares. For entry 70 and delay
                                                // 300, the data is 46 + 012c + 06.
                                                var temp = selectedOption.toInt().toString(16)
                                                value += temp.padStart(2, '0')
                                                temp = choice_duration.toString().toInt().toString(16)
                                                value += temp.padStart(4, '0')
                                                value += "06" // type d'indication => always 6

                                                val cmd =
                                                    "0109030401" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "C2" -> {
                                        val param_C2_choice_timeout =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_C2_choice_Timeout)
                                        val param_C2_choice_hdop =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_C2_choice_HDOP)

                                        // The C2 fields show the decimal numbers the receiver
                                        // decoded from the clover answer.
                                        param_C2_choice_timeout.setText(param_list.param_C2_Timeout.toString())
                                        param_C2_choice_hdop.setText(param_list.param_C2_HDOP.toString())

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val choice_timeout = param_C2_choice_timeout.text
                                                val choice_hdop = param_C2_choice_hdop.text
                                                println("Option 1 sélectionnée : $choice_timeout $choice_hdop")

                                                var value = ""
                                                // Each value becomes one byte, so 30 and 5 give
                                                // 1e05. padStart only adds digits, so a value above
                                                // 255 yields three hex digits and the data no longer
                                                // matches size 02. This uses the clover write prefix
                                                // 01040201, as DF does.
                                                var temp = choice_timeout.toString().toInt()
                                                value += temp.toString(16).padStart(2, '0')
                                                temp = choice_hdop.toString().toInt()
                                                value += temp.toString(16).padStart(2, '0')

                                                val cmd =
                                                    "01040201" + paramID + paramSize + value // param ID + size of the param + data
                                                Helper.writeCMD(cmd, applicationContext)
                                                Helper.log(
                                                    applicationContext,
                                                    "CMD send : $cmd",
                                                    deviceName,
                                                    deviceType
                                                )
                                            }
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "DF" -> {
                                        val param_DF_choice_consecutive_lte =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_consecutive_lte)
                                        val param_DF_choice_standard_lte = dialogViewWrite.findViewById<EditText>(
                                            R.id.param_DF_choice_standard_lte
                                        )
                                        val param_DF_choice_long_lte =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_long_lte)
                                        val param_DF_choice_consecutive_lwm2m =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_consecutive_lwm2m)
                                        val param_DF_choice_standard_lwm2m =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_standard_lwm2m)
                                        val param_DF_choice_long_lwm2m =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_DF_choice_long_lwm2m)

                                        param_DF_choice_consecutive_lte.setText(param_list.param_DF_Number_LTE.toString())
                                        param_DF_choice_standard_lte.setText(param_list.param_DF_Standard_LTE.toString())
                                        param_DF_choice_long_lte.setText(param_list.param_DF_Long_LTE.toString())
                                        param_DF_choice_consecutive_lwm2m.setText(param_list.param_DF_Number_LWM2M.toString())
                                        param_DF_choice_standard_lwm2m.setText(param_list.param_DF_Standard_LWM2M.toString())
                                        param_DF_choice_long_lwm2m.setText(param_list.param_DF_Long_LWM2M.toString())

                                        // ParamWriteDFListener forwards the six fields, with the
                                        // ID and size, to sendWriteParam.
                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton(
                                                "OK", ParamWriteDFListener(
                                                    param_DF_choice_consecutive_lte,
                                                    param_DF_choice_standard_lte,
                                                    param_DF_choice_long_lte,
                                                    param_DF_choice_consecutive_lwm2m,
                                                    param_DF_choice_standard_lwm2m,
                                                    param_DF_choice_long_lwm2m,
                                                    paramID,
                                                    paramSize,
                                                    activity
                                                )
                                            )
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }

                                    "F4" -> {
                                        val confb7 = dialogViewWrite.findViewById<Switch>(R.id.confb7)
                                        val confb6 = dialogViewWrite.findViewById<Switch>(R.id.confb6)
                                        val confb5 = dialogViewWrite.findViewById<Switch>(R.id.confb5)
                                        val confb4 = dialogViewWrite.findViewById<Switch>(R.id.confb4)
                                        val confb3 = dialogViewWrite.findViewById<Switch>(R.id.confb3)
                                        val confb2 = dialogViewWrite.findViewById<Switch>(R.id.confb2)
                                        val confb1 = dialogViewWrite.findViewById<Switch>(R.id.confb1)
                                        val confb0 = dialogViewWrite.findViewById<Switch>(R.id.confb0)

                                        val param_F4_choice_max_wifi =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_max_wifi)
                                        val param_F4_choice_min_wifi =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_min_wifi)
                                        val param_F4_choice_loc_valid_delay =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_loc_valid_delay)
                                        val param_F4_choice_loc_timeout =
                                            dialogViewWrite.findViewById<EditText>(R.id.param_F4_choice_loc_timeout)

                                        // The switches start from the flags the receiver split out
                                        // of the F4 configuration byte, b7 to b0.
                                        confb7.isChecked = param_list.param_F4_Configuration_b7
                                        confb6.isChecked = param_list.param_F4_Configuration_b6
                                        confb5.isChecked = param_list.param_F4_Configuration_b5
                                        confb4.isChecked = param_list.param_F4_Configuration_b4
                                        confb3.isChecked = param_list.param_F4_Configuration_b3
                                        confb2.isChecked = param_list.param_F4_Configuration_b2
                                        confb1.isChecked = param_list.param_F4_Configuration_b1
                                        confb0.isChecked = param_list.param_F4_Configuration_b0

                                        param_F4_choice_max_wifi.setText(param_list.param_F4_MaxWifi.toString())
                                        param_F4_choice_min_wifi.setText(param_list.param_F4_MiniWifi.toString())
                                        param_F4_choice_loc_valid_delay.setText(param_list.param_F4_LocValidity.toString())
                                        param_F4_choice_loc_timeout.setText(param_list.param_F4_LocTimeout.toString())

                                        // ParamWriteF4Listener takes the activity before paramID
                                        // and paramSize, unlike the other three listeners. The
                                        // argument order here follows its constructor.
                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton(
                                                "OK", ParamWriteF4Listener(
                                                    confb7,
                                                    confb6,
                                                    confb5,
                                                    confb4,
                                                    confb3,
                                                    confb2,
                                                    confb1,
                                                    confb0,
                                                    param_F4_choice_max_wifi,
                                                    param_F4_choice_min_wifi,
                                                    param_F4_choice_loc_valid_delay,
                                                    param_F4_choice_loc_timeout,
                                                    activity,
                                                    paramID,
                                                    paramSize
                                                )
                                            )
                                            .setNegativeButton("Cancel", null)
                                            .create()

                                        dial.window!!
                                            .setBackgroundDrawableResource(R.drawable.popup_background)
                                        dial.show()
                                    }
                                }
                            }
                        }, 250)
                    }


    // Encodes the entered settings as hex, then sends and logs the parameter write command.
    private fun writeParamSettingsClick(param_60_choice_accConfig: EditText, param_60_choice_threshold: EditText, param_60_choice_duration: Spinner, param_60_choice_ts_inc: EditText, param_60_choice_ts_dec: EditText, param_60_choice_ts_v_th: EditText, param_60_choice_swt_nm: EditText, param_60_choice_on_delay: EditText, param_60_choice_start_delay: EditText, param_60_choice_cont_delay: EditText, param_60_choice_stop_delay: EditText, paramId: String, paramSize: String, dialog: DialogInterface, which: Int) {
        val choice_accConfig = param_60_choice_accConfig.text
        val choice_threshold = param_60_choice_threshold.text
        // The duration spinner entry is parsed as a decimal integer; a non-numeric entry throws
        // NumberFormatException. dialog and which are not read anywhere in this method.
        val choice_duration = Integer.parseInt(param_60_choice_duration.selectedItem.toString())
        val choice_ts_inc = param_60_choice_ts_inc.text
        val choice_ts_dec = param_60_choice_ts_dec.text
        val choice_ts_v_th = param_60_choice_ts_v_th.text
        val choice_swt_nm = param_60_choice_swt_nm.text
        val choice_on_delay = param_60_choice_on_delay.text
        val choice_start_delay = param_60_choice_start_delay.text
        val choice_cont_delay = param_60_choice_cont_delay.text
        val choice_stop_delay = param_60_choice_stop_delay.text
        println("Values sélectionnées : "+choice_accConfig +" "+choice_threshold +" "+choice_duration+" "+choice_ts_inc+" "+choice_ts_dec+" "+choice_ts_v_th+" "+choice_swt_nm+" "+choice_on_delay+" "+choice_start_delay+" "+choice_cont_delay+" "+choice_stop_delay)

        var cmd = ""
        // AccConfig is sent as typed, only left-padded to two characters, so it must already be
        // hex, as the receiver stores it. For example, 3 becomes 03, and text longer than two
        // characters is sent whole.
        cmd += (choice_accConfig.toString().padStart(2, '0'))

        var threshold = Integer.parseInt( choice_threshold.toString())
        // Threshold is capped at 63 before encoding, so 70 is sent as 3f. There is no lower bound.
        if (threshold > 63) threshold = 63
        cmd +=  Integer.toString(threshold, 16).padStart(2, '0')


        // The duration number is appended in hex without padding: 40 gives 28 and 120 gives 78,
        // and a value below 16 gives a single digit.
        cmd +=  Integer.toString(choice_duration, 16)

        // Ts_Inc, Ts_Dec and SwtNM are each sent unclamped as one byte.
        cmd +=  Integer.toString(Integer.parseInt( choice_ts_inc.toString()), 16).padStart(2, '0')

        cmd +=  Integer.toString(Integer.parseInt( choice_ts_dec.toString()), 16).padStart(2, '0')

        var ts_v_th = Integer.parseInt( choice_ts_v_th.toString())
        // TsVTh is capped at 150 (96 in hex).
        if (ts_v_th > 150) ts_v_th = 150
        cmd +=  Integer.toString(ts_v_th, 16).padStart(2, '0')

        cmd +=  Integer.toString(Integer.parseInt( choice_swt_nm.toString()), 16).padStart(2, '0')

        val choice_on_delay_int = Integer.parseInt( choice_on_delay.toString())
        // Each delay is two bytes, so 100 becomes 0064. The four delays complete the 15-byte
        // payload: seven single bytes plus 4 × 2.
        cmd +=  Integer.toString(choice_on_delay_int, 16).padStart(4, '0')

        val choice_start_delay_int = Integer.parseInt( choice_start_delay.toString())
        cmd +=  Integer.toString(choice_start_delay_int, 16).padStart(4, '0')

        val choice_cont_delay_int = Integer.parseInt( choice_cont_delay.toString())
        cmd +=  Integer.toString(choice_cont_delay_int, 16).padStart(4, '0')

        val choice_stop_delay_int = Integer.parseInt( choice_stop_delay.toString())
        cmd +=  Integer.toString(choice_stop_delay_int, 16).padStart(4, '0')

        // The fixed prefix comes first, then paramId and paramSize as given, then the fields in
        // the order built above.
        cmd = "0109030401"+paramId+paramSize+cmd

        Helper.writeCMD(cmd, applicationContext)
        Helper.log(applicationContext, "CMD send : " + cmd, deviceName, deviceType)

    }

    // Encodes the four entered values as hex bytes, then sends and logs the parameter write command.
    private fun writeParamOptionClick(param_7D_choice_threshold: EditText, param_7D_choice_duration: EditText, param_7D_choice_detect: EditText, param_7D_choice_end: EditText, paramId: String, paramSize: String, dialog: DialogInterface, which: Int) {
        val choice_threshold = param_7D_choice_threshold.text
        val choice_duration = param_7D_choice_duration.text
        val choice_detect = param_7D_choice_detect.text
        val choice_end = param_7D_choice_end.text
        println("Option 1 sélectionnée : "+choice_threshold +" "+choice_duration +" "+choice_detect+" "+choice_end)

        var cmd = ""
        // Each field is parsed as decimal and sent as one lowercase hex byte; for example, 10, 20,
        // 30 and 40 give 0a141e28. A value above 255 makes the payload longer than size 04.
        cmd +=  Integer.toString(Integer.parseInt( choice_threshold.toString()), 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_duration.toString()), 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_detect.toString()), 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_end.toString()), 16).padStart(2, '0')

        cmd = "0109030401"+paramId+paramSize+cmd

        Helper.writeCMD(cmd, applicationContext)
        Helper.log(applicationContext, "CMD send : " + cmd, deviceName, deviceType)
    }

    // Packs the eight switches into a flag byte, appends the wifi and location values
    // (delays in steps of 5 seconds), then sends and logs the parameter write command.
    private fun writeParamFlagsClick(confb7: Switch, confb6: Switch, confb5: Switch, confb4: Switch, confb3: Switch, confb2: Switch, confb1: Switch, confb0: Switch, param_F4_choice_max_wifi: EditText, param_F4_choice_min_wifi: EditText, param_F4_choice_loc_valid_delay: EditText, param_F4_choice_loc_timeout: EditText, paramId: String, paramSize: String, dialog: DialogInterface, which: Int) {
        val choice_b7 = confb7.isChecked
        val choice_b6 = confb6.isChecked
        val choice_b5 = confb5.isChecked
        val choice_b4 = confb4.isChecked
        val choice_b3 = confb3.isChecked
        val choice_b2 = confb2.isChecked
        val choice_b1 = confb1.isChecked
        val choice_b0 = confb0.isChecked
        val choice_max_wifi_found = param_F4_choice_max_wifi.text
        val choice_min_wifi_found = param_F4_choice_min_wifi.text
        val choice_loc_valid_delay = param_F4_choice_loc_valid_delay.text
        val choice_loc_timeout = param_F4_choice_loc_timeout.text
        println("Option 1 sélectionnée : "+choice_b7 +" "+choice_b6 +" "+choice_b5 +" "+choice_b4 +" "+choice_b3 +" "+choice_b2 +" "+choice_b1 +" " +choice_b0 +" "+choice_max_wifi_found +" "+choice_min_wifi_found +" "+choice_loc_valid_delay +" "+choice_loc_timeout)

        var cmd = ""
        // booleansToByte places b7 in the top bit, so b7 and b0 on gives 129, sent as 81.
        cmd +=  Integer.toString(booleansToByte(choice_b7,choice_b6,choice_b5,choice_b4,choice_b3 ,choice_b2 ,choice_b1,choice_b0 ), 16).padStart(2, '0')
        Log.e("BOOL", booleansToByte(choice_b7,choice_b6,choice_b5,choice_b4,choice_b3 ,choice_b2 ,choice_b1,choice_b0 ).toString())
        var max_wifi = Integer.parseInt( choice_max_wifi_found.toString())
        // Max wifi is clamped to 1 to 10, so 0 is sent as 01 and 12 as 0a. Min wifi, on the next
        // line, is sent unclamped.
        if ( max_wifi > 10) max_wifi = 10
        if ( max_wifi < 1) max_wifi = 1
        cmd +=  Integer.toString( max_wifi, 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_min_wifi_found.toString()), 16).padStart(2, '0')
        var delay = Integer.parseInt( choice_loc_valid_delay.toString())
        // Both delays are rounded to 5-second steps and sent as two-byte step counts. 62 s rounds
        // to 60 and is sent as 000c; 63 s rounds to 65 and is sent as 000d. The payload is 1 + 1 +
        // 1 + 2 + 2 = 7 bytes, the size 07.
        cmd +=  Integer.toString(multipleOf5s(delay)/5, 16).padStart(4, '0')
        delay = Integer.parseInt( choice_loc_timeout.toString())
        cmd +=  Integer.toString(multipleOf5s(delay)/5, 16).padStart(4, '0')


        cmd = "0109030401"+paramId+paramSize+cmd
        Log.e("CMD",cmd)

        Helper.writeCMD(cmd, applicationContext)
        Helper.log(applicationContext, "CMD send : " + cmd, deviceName, deviceType)
    }




    // Encodes the six parameter DF fields and sends them with the clover write prefix 01040201.
    // dialog and which come from the listener and are not used. toInt throws on empty or non-digit
    // text.
    private fun sendWriteParam(
        param_DF_choice_consecutive_lte: EditText,
        param_DF_choice_standard_lte: EditText,
        param_DF_choice_long_lte: EditText,
        param_DF_choice_consecutive_lwm2m: EditText,
        param_DF_choice_standard_lwm2m: EditText,
        param_DF_choice_long_lwm2m: EditText,
        paramID: String,
        paramSize: String,
        dialog: DialogInterface,
        which: Int
    ) {
        val choice_consecutive_lte = param_DF_choice_consecutive_lte.text
        val choice_standard_lte = param_DF_choice_standard_lte.text
        val choice_long_lte = param_DF_choice_long_lte.text
        val choice_consecutive_lwm2m = param_DF_choice_consecutive_lwm2m.text
        val choice_standard_lwm2m = param_DF_choice_standard_lwm2m.text
        val choice_long_lwm2m = param_DF_choice_long_lwm2m.text


        println("Option 1 sélectionnée : $choice_consecutive_lte $choice_standard_lte $choice_long_lte $choice_consecutive_lwm2m " +
              "$choice_standard_lwm2m $choice_long_lwm2m")

        // Each value is appended as two hex digits
        var total = ""

        total += Integer.toString(choice_consecutive_lte.toString().toInt(), 16).padStart(2, '0')
        total += Integer.toString(choice_standard_lte.toString().toInt(), 16).padStart(2, '0')
        total += Integer.toString(choice_long_lte.toString().toInt(), 16).padStart(2, '0')
        total += Integer.toString(choice_consecutive_lwm2m.toString().toInt(), 16).padStart(2, '0')
        total += Integer.toString(choice_standard_lwm2m.toString().toInt(), 16).padStart(2, '0')
        total += Integer.toString(choice_long_lwm2m.toString().toInt(), 16).padStart(2, '0')

        // For DF with the values 3, 10, 30, 2, 5 and 20, this sends 01040201DF06030a1e020514.
        val cmd =  ("01040201" +paramID +paramSize +total)
        Helper.writeCMD(cmd,applicationContext)
        Helper.log(applicationContext, "CMD send : $cmd", deviceName, deviceType)
    }


    // Takes a string resource ID and shows it in connectionStateDefault. The String overload below
    // writes into answerDefault instead, so the argument type decides which view changes.
    fun updateConnectionState(string: Int) {
        val txt: TextView = findViewById(R.id.connectionStateDefault)
        txt.setText(string)
    }

    // Shows raw tracer answers; the receiver calls it with every non-null answer.
    fun updateConnectionState(string: String) {
        val txt: TextView = findViewById(R.id.answerDefault)
        txt.setText(string)
    }

    // Rounds to the nearest multiple of 5 with roundToInt, whose ties go toward positive infinity:
    // 62 gives 60 and 63 gives 65. Whole seconds never produce a tie at 5.
    fun multipleOf5s(seconds: Int):Int {
        val value =(seconds / 5.0).roundToInt()
        return value * 5
    }

    // Same rounding with 30-second steps: 44 gives 30, 45 gives 60 because 1.5 rounds up, and -45
    // gives -30.
    fun multipleOf30s(seconds: Int):Int {
        val value =(seconds / 30.0).roundToInt()
        return value * 30
    }


    // Rounds to 10 ms steps: 154 gives 150 and 155 gives 160.
    fun multipleOf10ms(milliseconds: Int):Int {
        val value =(milliseconds / 10.0).roundToInt()
        return value * 10
    }

    // Packs eight flags into one value from 0 to 255, with b7 as the most significant bit; the
    // receiver's F4 branch performs the inverse split. With b7, b5 and b0 set, the result is 128 +
    // 32 + 1 = 161.
    fun booleansToByte(
        b7:Boolean,
        b6:Boolean,
        b5:Boolean,
        b4:Boolean,
        b3:Boolean,
        b2:Boolean,
        b1:Boolean,
        b0:Boolean
    ):Int{
        val int7 = if(b7) 1 else 0
        val int6 = if(b6) 1 else 0
        val int5 = if(b5) 1 else 0
        val int4 = if(b4) 1 else 0
        val int3 = if(b3) 1 else 0
        val int2 = if(b2) 1 else 0
        val int1 = if(b1) 1 else 0
        val int0=if(b0) 1 else 0
        return  ((int7 shl 7)
                or (int6 shl 6)
                or (int5 shl 5)
                or (int4 shl 4)
                or (int3 shl 3)
                or (int2 shl 2)
                or (int1 shl 1)
                or int0)

    }

    // Registers the receiver before asking the service to reconnect, so broadcasts produced by the
    // reconnect find the receiver in place. On the first resume, bluetoothService is still null
    // and the call is skipped; the first connect comes from onServiceConnected.
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        bluetoothService?.connect(deviceAddress)
    }

    // On API 30 and above, the window's insets controller hides the status and navigation bars and
    // lets a swipe show them briefly. Older versions use the immersive-sticky system UI flags.
    fun initFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val c = window.insetsController
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }


    // Unbinds only when the service field is set, so an instance that never bound, or whose
    // service has ended, skips the call.
    override fun onDestroy() {
        super.onDestroy()
        if (bluetoothService != null) unbindService(serviceConnection)
    }

    // Paired with onResume. While the screen is paused, answers are not received, so param_list is
    // not updated and the answer view stays as it was.
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)

    }


    // Lists the actions that gattUpdateReceiver handles. The strings must match those tested in
    // onReceive and those the service broadcasts.
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }

    /**
     * OK of the parameter 60 write dialog: hands its fields to writeParamSettingsClick.
     */
    class ParamWrite60Listener(
        private val accConfig: EditText, private val threshold: EditText, private val duration: Spinner,
        private val tsInc: EditText, private val tsDec: EditText, private val tsVTh: EditText,
        private val swtNm: EditText, private val onDelay: EditText, private val startDelay: EditText,
        private val contDelay: EditText, private val stopDelay: EditText,
        private val paramID: String, private val paramSize: String, private val activity: TracerCellActivity
    ) : DialogInterface.OnClickListener {
        /**
         * dialog and which are forwarded unchanged; writeParamSettingsClick does not read them.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            activity.writeParamSettingsClick(accConfig, threshold, duration, tsInc, tsDec, tsVTh, swtNm, onDelay,
                startDelay, contDelay, stopDelay, paramID, paramSize, dialog, which)
        }
    }

    /**
     * OK of the parameter 7D write dialog: hands its fields to writeParamOptionClick.
     */
    class ParamWrite7DListener(
        private val threshold: EditText, private val duration: EditText, private val detect: EditText,
        private val end: EditText, private val paramID: String, private val paramSize: String,
        private val activity: TracerCellActivity
    ) : DialogInterface.OnClickListener {
        /**
         * The ID and size given at construction are used as the command header, so they must be
         * the values read from the spinner for 7D.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            activity.writeParamOptionClick(threshold, duration, detect, end, paramID, paramSize, dialog, which)
        }
    }

    /**
     * OK of the parameter DF write dialog: hands its fields to sendWriteParam.
     */
    class ParamWriteDFListener(
        private val consecutiveLte: EditText, private val standardLte: EditText, private val longLte: EditText,
        private val consecutiveLwm2m: EditText, private val standardLwm2m: EditText, private val longLwm2m: EditText,
        private val paramID: String, private val paramSize: String, private val activity: TracerCellActivity
    ) : DialogInterface.OnClickListener {
        /**
         * Forwards the six DF fields in the LTE-then-LWM2M order that sendWriteParam encodes.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            activity.sendWriteParam(consecutiveLte, standardLte, longLte, consecutiveLwm2m, standardLwm2m, longLwm2m,
                paramID, paramSize, dialog, which)
        }
    }

    /**
     * OK of the parameter F4 write dialog: hands its switches (b7 to b0) and fields to
     * writeParamFlagsClick.
     */
    class ParamWriteF4Listener(
        private val b7: Switch, private val b6: Switch, private val b5: Switch, private val b4: Switch,
        private val b3: Switch, private val b2: Switch, private val b1: Switch, private val b0: Switch,
        private val maxWifi: EditText, private val minWifi: EditText, private val locValidDelay: EditText,
        private val locTimeout: EditText, private val activity: TracerCellActivity,
        private val paramID: String, private val paramSize: String
    ) : DialogInterface.OnClickListener {
        /**
         * The switches are passed from b7 down to b0, the order booleansToByte expects for
         * building the configuration byte.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            activity.writeParamFlagsClick(b7, b6, b5, b4, b3, b2, b1, b0, maxWifi, minWifi, locValidDelay, locTimeout,
                paramID, paramSize, dialog, which)
        }
    }
}
