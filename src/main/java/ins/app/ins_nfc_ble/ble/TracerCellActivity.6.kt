package ins.app.ins_nfc_ble.ble

import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ins.app.ins_nfc_ble.R
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.text.padStart

class TracerCellActivity : AppCompatActivity() {

    private var bluetoothService: BluetoothLeService? = null


    private fun sendWriteParam(
        param_DF_choice_consecutive_lte: EditText,
        param_DF_choice_standard_lte: EditText,
        param_DF_choice_long_lte: EditText,
        param_DF_choice_consecutive_lwm2m: EditText,
        param_DF_choice_standard_lwm2m: EditText,
        param_DF_choice_long_lwm2m: EditText,
        paramID: String,
        paramSize: Ref.ObjectRef<String?>,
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

        // toInt throws NumberFormatException on empty or non-numeric text. padStart only pads, so
        // 10 gives "0a" but 300 gives "12c".
        total += Integer.toString((choice_consecutive_lte.toString().toInt()), 16).padStart(2, '0').toString()
        total += Integer.toString((choice_standard_lte.toString().toInt()), 16).padStart(2, '0').toString()
        total += Integer.toString((choice_long_lte.toString().toInt()), 16).padStart(2, '0').toString()
        total += Integer.toString((choice_consecutive_lwm2m.toString().toInt()), 16).padStart(2, '0').toString()
        total += Integer.toString((choice_standard_lwm2m.toString().toInt()), 16).padStart(2, '0').toString()
        total += Integer.toString((choice_long_lwm2m.toString().toInt()), 16).padStart(2, '0').toString()

        // The frame is the fixed "01040201" prefix, then paramID, then the size, then the six
        // value bytes in the order read above.
        val cmd =  ("01040201" +paramID +paramSize.element +total)
        Helper.writeCMD(cmd,applicationContext)
        Helper.log(applicationContext, "CMD send : $cmd", deviceName, deviceType)
    }


    /**
     * The Int overload takes a string resource id for connectionStateDefault, while the String
     * overload writes to answerDefault.
     */
    fun updateConnectionState(string: Int) {
        val txt: TextView = findViewById(R.id.connectionStateDefault)
        txt.setText(string)
    }

    fun updateConnectionState(string: String) {
        val txt: TextView = findViewById(R.id.answerDefault)
        txt.setText(string)
    }

    fun multipleOf5s(seconds: Int):Int {
        // roundToInt rounds ties toward positive infinity, so 7 s gives 5, 8 s gives 10, and -45
        // with the 30 s step gives -30.
        val value =(seconds / 5.0).roundToInt()
        return value * 5
    }

    fun multipleOf30s(seconds: Int):Int {
        val value =(seconds / 30.0).roundToInt()
        return value * 30
    }


    fun multipleOf10ms(milliseconds: Int):Int {
        val value =(milliseconds / 10.0).roundToInt()
        return value * 10
    }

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
        // b7 is the most significant bit, so only b7 and b0 set gives 0x81 = 129. The result is
        // always 0..255.
        return  ((int7 shl 7)
                or (int6 shl 6)
                or (int5 shl 5)
                or (int4 shl 4)
                or (int3 shl 3)
                or (int2 shl 2)
                or (int1 shl 1)
                or int0)

    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so GATT broadcasts reach this screen only while
        // it is in the foreground.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // Reconnects on every resume once the service reference is set.
        if (bluetoothService != null) bluetoothService!!.connect(deviceAddress)
    }

    fun initFullScreen() {
        // WindowInsetsController exists from API 30. Older versions use the systemUiVisibility
        // flags.
        if (Build.VERSION.SDK_INT >= 30) {
            val c = window.insetsController
            if (c != null) {
                c?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                c?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }


    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)

    }


    private fun makeGattUpdateIntentFilter(): IntentFilter {
        // These actions must match the broadcast action strings exactly, or the receiver gets
        // nothing.
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }


}
