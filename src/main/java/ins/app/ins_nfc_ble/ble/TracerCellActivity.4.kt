package ins.app.ins_nfc_ble.ble

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import ins.app.ins_nfc_ble.R

/**
 * The member below sends a read command for the chosen parameter, then opens an editor whose OK
 * sends the matching write command. Its last two arguments follow the
 * DialogInterface.OnClickListener order of dialog, which.
 */
class TracerCellActivity : AppCompatActivity() {
                    /**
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
                            // The read command goes out only while connected. The dialog below is
                            // scheduled either way, and its OK handlers call writeCMD without
                            // checking connected again.
                            if (toDisplayParam) {
                                // With toDisplayParam the header is "01090303" plus an extra "01"
                                // byte. ID "2D" with size "02" gives "01090303012D02".
                                var cmd =
                                    "01090303" + "01" + paramID + paramSize
                                // Only these two read commands are stored in Helper.cmd_write, and
                                // it is set before writeCMD runs. The write commands sent from the
                                // dialogs leave it holding the last read command.
                                Helper.cmd_write = cmd
                                Helper.writeCMD(cmd, applicationContext)
                                Helper.log(
                                    applicationContext,
                                    "CMD send : $cmd",
                                    deviceName,
                                    deviceType
                                )
                            } else {
                                // This header has no extra byte. ID "2D" with size "02" gives
                                // "010401012D02".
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

                            // This block runs 250 ms after the read command. It runs on the looper
                            // of the thread that created the Handler. The fields are prefilled
                            // from param_list as it stands at that moment. An ID without a layout
                            // maps to 0, which means no dialog.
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
                                // The view is inflated with a null parent, so the root's layout_
                                // attributes have no parent to apply to. AlertDialog.setView hosts
                                // the view instead.
                                activity.layoutInflater.inflate(layoutParamWrite, null)
                            } else {
                                null
                            }
                            // The view is null only for an ID without a layout, and in that case
                            // nothing is shown.
                            if (dialogViewWrite != null) {
                                // Every branch must put exactly twice paramSize hex digits of data
                                // after the ID and size. The size byte in the command comes from
                                // the table above, not from the data built in the branch.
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

                                        // This preselects the entry equal to param_28_value. The
                                        // stored value must use the same string form as the list
                                        // entries to be found.
                                        param_28_choice.setSelection(
                                            param_list.param_28.indexOf(
                                                param_list.param_28_value
                                            )
                                        )

                                        // The fields are read only when OK is pressed, so the
                                        // command carries whatever is in them at that moment.
                                        // Cancel has a null listener and only dismisses the
                                        // dialog.
                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val selectedOption =
                                                    param_28_choice.selectedItem.toString()
                                                println("Values sélectionnées : $selectedOption")


                                                var value = ""
                                                // The first two characters of the chosen entry are
                                                // sent as the single data byte declared by paramSize
                                                // "01". Each param_28 entry must therefore begin
                                                // with its two-digit hex code.
                                                value += selectedOption.take(2)

                                                // The write header "0109030401" differs from the
                                                // display header only in the fourth byte, 04 instead
                                                // of 03. Code "02" gives "0109030401" + "28" + "01"
                                                // + "02" = "0109030401280102".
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

                                        // The dialog is built with create() rather than shown
                                        // straight from the builder, so the window background can
                                        // be set before the dialog first appears. The window
                                        // exists once create() has returned.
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

                                        // The stored number is shown next to the unit from
                                        // info_unit_value. On OK it is converted from whichever
                                        // unit is selected at that time.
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
                                                // Empty or non-numeric text makes toInt throw
                                                // NumberFormatException inside the click handler.
                                                var choice =
                                                    param_2D_choice.text.toString().toInt()
                                                println("Values sélectionnées : $choice $choice_unit")

                                                // The entry is converted to a count of 30-second
                                                // units by integer division, so remainders are
                                                // dropped. 2 h gives 7200 / 30 = 240, 45 min gives
                                                // 2700 / 30 = 90, and 95 s gives 3. Any ms value
                                                // under 30000 gives 0. A unit not listed here leaves
                                                // the number as typed.
                                                when (choice_unit) {
                                                    "h" -> choice = (choice * 3600) / 30
                                                    "s" -> choice /= 30
                                                    "ms" -> choice /= 30000
                                                    "min" -> choice = (choice * 60) / 30
                                                }

                                                choice = multipleOf30s(choice)
                                                // 8640 units × 30 s = 259200 s = 72 h. That is
                                                // 0x21C0, which fits the four hex digits below.
                                                if (choice > 8640) choice = 8640 // = 72h

                                                var value = ""
                                                // The value is sent as two bytes to match paramSize
                                                // "02". For example, 240 becomes "f0", padded to
                                                // "00f0". toString(16) writes lowercase digits, so
                                                // the data is lowercase while the ID stays
                                                // uppercase.
                                                var value_ms = choice.toString(16)
                                                value += value_ms.padStart(4, '0')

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
                                                // Same rule as for 28: each param_37 entry must
                                                // begin with its two-digit hex code, which fills the
                                                // one byte of paramSize "01".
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
                                                // Empty or non-numeric text makes toInt throw
                                                // NumberFormatException inside the click handler.
                                                var choice =
                                                    param_3D_choice.text.toString().toInt()
                                                println("Values sélectionnées : $choice $choice_unit")

                                                when (choice_unit) {
                                                    "h" -> choice = (choice * 3600) / 30
                                                    "s" -> choice /= 30
                                                    "ms" -> choice /= 30000
                                                    "min" -> choice = (choice * 60) / 30
                                                }

                                                // Same 30-second conversion and 72 h cap as for 2D.
                                                // For example, 90 min gives 5400 / 30 = 180, sent as
                                                // "00b4".
                                                choice = multipleOf30s(choice)
                                                if (choice > 8640) choice = 8640 // = 72h

                                                var value = ""
                                                var value_ms = choice.toString(16)
                                                value += value_ms.padStart(4, '0')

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

                                        // ParamWrite60Listener encodes the 15 data bytes declared
                                        // for 60. It receives every field, plus paramID and
                                        // paramSize from here.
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

                                        // ParamWrite7DListener builds the four data bytes declared
                                        // for 7D from these four fields.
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
                                        // The spinner holds the threshold, while the duration is
                                        // typed in milliseconds and rounded on OK.
                                        param_7E_choice_duration.setText(param_list.param_7E_Duration.toString())

                                        var dial = AlertDialog.Builder(activity)
                                            .setTitle("Select your options")
                                            .setView(dialogViewWrite)
                                            .setPositiveButton("OK") { _, _ ->
                                                val selectedOption =
                                                    param_7E_choice_threshold.selectedItem.toString()
                                                // The Editable is read only when OK is pressed.
                                                // Empty text makes toInt throw
                                                // NumberFormatException.
                                                val choice_duration = param_7E_choice_duration.text
                                                println("Option 1 sélectionnée : $selectedOption $choice_duration")

                                                var value = ""
                                                // The spinner entry is parsed as a decimal number
                                                // and sent as two bytes. "500" becomes "1f4", padded
                                                // to "01f4". padStart never shortens, so entries
                                                // must lie between 0 and 65535 to fit.
                                                var temp = selectedOption.toInt().toString(16)
                                                value += temp.padStart(4, '0')
                                                // The duration becomes a count of 10 ms steps held
                                                // in one byte. With the cap below, the largest field
                                                // is 63, sent as "3f". A result of 120 from
                                                // multipleOf10ms gives 12, sent as "0c". Two
                                                // threshold bytes plus this one byte match paramSize
                                                // "03".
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
                                                // The 7F data is one threshold byte, two duration
                                                // bytes, then the fixed "06", four bytes in all to
                                                // match paramSize "04". Threshold 10 and duration
                                                // 300 give "0a" + "012c" + "06" = "0a012c06".
                                                // padStart never shortens, so the threshold must
                                                // stay within 0 to 255 and the duration within 0 to
                                                // 65535. Unlike 7E, the duration is sent as entered,
                                                // with no rounding or cap.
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
                                                // Timeout and HDOP take one byte each, matching
                                                // paramSize "02", so each must be 0 to 255. For
                                                // example, 120 and 5 give "78" + "05" = "7805".
                                                var temp = choice_timeout.toString().toInt()
                                                value += temp.toString(16).padStart(2, '0')
                                                temp = choice_hdop.toString().toInt()
                                                value += temp.toString(16).padStart(2, '0')

                                                // This branch uses the "01040201" header instead of
                                                // "0109030401". With the values above the command is
                                                // "01040201C2027805".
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

                                        // ParamWriteDFListener builds the six data bytes declared
                                        // for DF from these six fields.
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

                                        // Each switch starts from one stored configuration flag,
                                        // from b7 down to b0.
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

                                        // ParamWriteF4Listener takes activity before paramID and
                                        // paramSize. The 60, 7D and DF listeners take activity
                                        // last.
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
}
