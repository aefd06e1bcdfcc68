package ins.app.ins_nfc_ble.ble

import android.content.DialogInterface
import android.util.Log
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

class TracerCellActivity : AppCompatActivity() {

    // Encodes the entered settings as hex, then sends and logs the parameter write command.
    private fun writeParamSettingsClick(Values1: EditText, Values2: EditText, Values3: Spinner, Values4: EditText, Values5: EditText, Values6: EditText, Values7: EditText, Values8: EditText, Values9: EditText, Values10: EditText, Values11: EditText, paramId: String, paramSize: Ref.ObjectRef<String?>, dialog: DialogInterface, which: Int) {
        val choice_accConfig = Values1.text
        val choice_threshold = Values2.text
        val choice_duration = Integer.parseInt(Values3.selectedItem.toString())
        val choice_ts_inc = Values4.text
        val choice_ts_dec = Values5.text
        val choice_ts_v_th = Values6.text
        val choice_swt_nm = Values7.text
        val choice_on_delay = Values8.text
        val choice_start_delay = Values9.text
        val choice_cont_delay = Values10.text
        val choice_stop_delay = Values11.text
        println("Values sélectionnées : "+choice_accConfig +" "+choice_threshold +" "+choice_duration+" "+choice_ts_inc+" "+choice_ts_dec+" "+choice_ts_v_th+" "+choice_swt_nm+" "+choice_on_delay+" "+choice_start_delay+" "+choice_cont_delay+" "+choice_stop_delay)

        var cmd = ""
        // The accConfig text is appended as entered, not converted to hex, and left-padded to two
        // characters, so "3" becomes "03".
        cmd += (choice_accConfig.toString().padStart(2, '0'))

        // parseInt throws NumberFormatException on empty or non-numeric text, and nothing here
        // catches it. The same holds for every parseInt below.
        var threshold = Integer.parseInt( choice_threshold.toString())
        // The threshold is capped at 63 so it fits two hex digits: 63 gives "3f".
        if (threshold > 63) threshold = 63
        cmd +=  Integer.toString(threshold, 16).padStart(2, '0')


        // Unlike the other fields, this one has no padStart, so its width follows the value: 5
        // gives "5" and 20 gives "14".
        cmd +=  Integer.toString(choice_duration, 16)

        cmd +=  Integer.toString(Integer.parseInt( choice_ts_inc.toString()), 16).padStart(2, '0')

        cmd +=  Integer.toString(Integer.parseInt( choice_ts_dec.toString()), 16).padStart(2, '0')

        var ts_v_th = Integer.parseInt( choice_ts_v_th.toString())
        // This is capped at 150, which encodes as "96".
        if (ts_v_th > 150) ts_v_th = 150
        cmd +=  Integer.toString(ts_v_th, 16).padStart(2, '0')

        cmd +=  Integer.toString(Integer.parseInt( choice_swt_nm.toString()), 16).padStart(2, '0')

        val choice_on_delay_int = Integer.parseInt( choice_on_delay.toString())
        // Each delay takes four hex digits, so 300 gives "012c". padStart only pads and never
        // truncates, so values above 65535 come out longer.
        cmd +=  Integer.toString(choice_on_delay_int, 16).padStart(4, '0')

        val choice_start_delay_int = Integer.parseInt( choice_start_delay.toString())
        cmd +=  Integer.toString(choice_start_delay_int, 16).padStart(4, '0')

        val choice_cont_delay_int = Integer.parseInt( choice_cont_delay.toString())
        cmd +=  Integer.toString(choice_cont_delay_int, 16).padStart(4, '0')

        val choice_stop_delay_int = Integer.parseInt( choice_stop_delay.toString())
        cmd +=  Integer.toString(choice_stop_delay_int, 16).padStart(4, '0')

        // The fixed prefix comes first, then paramId and paramSize as given, then the fields in
        // the order built above. A null paramSize.element is written as the text "null".
        cmd = "0109030401"+paramId+paramSize.element.toString()+cmd

        Helper.writeCMD(cmd, applicationContext)
        Helper.log(applicationContext, "CMD send : " + cmd, deviceName, deviceType)

    }

    // Encodes the four entered values as hex bytes, then sends and logs the parameter write command.
    private fun writeParamOptionClick(Values1: EditText, Values2: EditText, Values3: EditText, Values4: EditText, paramId: String, paramSize: Ref.ObjectRef<String?>, dialog: DialogInterface, which: Int) {
        val choice_threshold = Values1.text
        val choice_duration = Values2.text
        val choice_detect = Values3.text
        val choice_end = Values4.text
        println("Option 1 sélectionnée : "+choice_threshold +" "+choice_duration +" "+choice_detect+" "+choice_end)

        var cmd = ""
        cmd +=  Integer.toString(Integer.parseInt( choice_threshold.toString()), 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_duration.toString()), 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_detect.toString()), 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_end.toString()), 16).padStart(2, '0')

        // The header is the same as in writeParamSettingsClick, followed by four two-digit fields.
        cmd = "0109030401"+paramId+paramSize.element.toString()+cmd

        Helper.writeCMD(cmd, applicationContext)
        Helper.log(applicationContext, "CMD send : " + cmd, deviceName, deviceType)
    }

    // Packs the eight switches into a flag byte, appends the wifi and location values
    // (delays in steps of 5 seconds), then sends and logs the parameter write command.
    private fun writeParamFlagsClick(switch1: Switch, switch2: Switch, switch3: Switch, switch4: Switch, switch5: Switch, switch6: Switch, switch7: Switch, switch8: Switch, Values1: EditText, Values2: EditText, Values3: EditText, Values4: EditText, paramId: String, paramSize: Ref.ObjectRef<String?>, dialog: DialogInterface, which: Int) {
        val choice_b7 = switch1.isChecked
        val choice_b6 = switch2.isChecked
        val choice_b5 = switch3.isChecked
        val choice_b4 = switch4.isChecked
        val choice_b3 = switch5.isChecked
        val choice_b2 = switch6.isChecked
        val choice_b1 = switch7.isChecked
        val choice_b0 = switch8.isChecked
        val choice_max_wifi_found = Values1.text
        val choice_min_wifi_found = Values2.text
        val choice_loc_valid_delay = Values3.text
        val choice_loc_timeout = Values4.text
        println("Option 1 sélectionnée : "+choice_b7 +" "+choice_b6 +" "+choice_b5 +" "+choice_b4 +" "+choice_b3 +" "+choice_b2 +" "+choice_b1 +" " +choice_b0 +" "+choice_max_wifi_found +" "+choice_min_wifi_found +" "+choice_loc_valid_delay +" "+choice_loc_timeout)

        var cmd = ""
        cmd +=  Integer.toString(booleansToByte(choice_b7,choice_b6,choice_b5,choice_b4,choice_b3 ,choice_b2 ,choice_b1,choice_b0 ), 16).padStart(2, '0')
        // This recomputes the same flag byte as the line above, only for the log.
        Log.e("BOOL", booleansToByte(choice_b7,choice_b6,choice_b5,choice_b4,choice_b3 ,choice_b2 ,choice_b1,choice_b0 ).toString())
        var max_wifi = Integer.parseInt( choice_max_wifi_found.toString())
        // max_wifi is clamped to 1..10 before encoding, so 0 sends "01" and 12 sends "0a".
        if ( max_wifi > 10) max_wifi = 10
        if ( max_wifi < 1) max_wifi = 1
        cmd +=  Integer.toString( max_wifi, 16).padStart(2, '0')
        cmd +=  Integer.toString(Integer.parseInt( choice_min_wifi_found.toString()), 16).padStart(2, '0')
        var Values = Integer.parseInt( choice_loc_valid_delay.toString())
        // The device receives a count of 5-second steps. If multipleOf5s returns 60, the field is
        // 60/5 = 12, sent as "000c".
        cmd +=  Integer.toString(multipleOf5s(Values)/5, 16).padStart(4, '0')
        Values = Integer.parseInt( choice_loc_timeout.toString())
        cmd +=  Integer.toString(multipleOf5s(Values)/5, 16).padStart(4, '0')


        cmd = "0109030401"+paramId+paramSize.element.toString()+cmd
        Log.e("CMD",cmd)

        Helper.writeCMD(cmd, applicationContext)
        Helper.log(applicationContext, "CMD send : " + cmd, deviceName, deviceType)
    }

}
