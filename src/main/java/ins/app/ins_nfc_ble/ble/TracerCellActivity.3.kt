package ins.app.ins_nfc_ble.ble

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import ins.app.ins_nfc_ble.R

/**
 * Activity that lets the user pick a tracer parameter and shows its values from param_list in
 * read-only dialogs.
 */
class TracerCellActivity: AppCompatActivity() {

    /**
     * Handles OK on the parameter picker. It derives the parameter ID and size, sends a read
     * command when connected, and after 250 ms opens a read-only dialog filled from param_list.
     */
    private fun showReadParamClick(
        spinner1: Spinner, generic: Boolean, activity : TracerCellActivity, di: DialogInterface, i: Int
    ) {
        val selectedOption1 = spinner1.selectedItem.toString()
        // The option text must end with the two-character uppercase hex ID, e.g. an option ending
        // in "60" gives "60". A lowercase or unlisted suffix matches no branch below.
        val paramID = selectedOption1.takeLast(2)

        // Stays empty for an ID not listed below, so the command is then built with no size field.
        var paramSize = ""

        // Sizes are two hex digits appended as text, e.g. "0F" for 60 is 15 and "07" for F4 is 7.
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

        // Only the command send depends on the connection. The delayed dialog below is scheduled
        // either way.
        if(connected){
            var cmd : String

            // Generic and non-generic parameters use different command prefixes around the same ID
            // and size.
            if(generic){
                // e.g. ID "60", size "0F" gives "0109030301600F".
                cmd = "0109030301" + paramID + paramSize
                // Stored before the write, so cmd_write already holds this command when writeCMD
                // is called.
                Helper.cmd_write = cmd
                Helper.writeCMD(cmd, activity.applicationContext)
            }

            else{
                // e.g. ID "60", size "0F" gives "01040101600F".
                cmd = "01040101" + paramID + paramSize
                Helper.cmd_write = cmd
                Helper.writeCMD(cmd, activity.applicationContext)
            }

            Log.e("CMD", cmd)

            Helper.log(activity.applicationContext, "CMD send : $cmd", deviceName, deviceType)
        }

        println("Option 1 sélectionnée : $selectedOption1")

        // Handler() binds to the calling thread's Looper. This method must therefore be called on
        // a thread that has one, such as the UI thread.
        val handler = Handler()
        // The dialog reads param_list when the 250 ms delay expires. It does not refresh if
        // param_list changes after it opens.
        handler.postDelayed({
            // 0 means no layout. It stays 0 for any ID the when below does not list.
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

            // An unknown ID leaves the view null, so no dialog is shown.
            if(layoutParamWrite != 0) {
                // A null parent means the root's layout_* attributes are ignored. The view is only
                // attached later through setView.
                dialogViewWrite =
                    activity.layoutInflater.inflate(layoutParamWrite, null)
            }

            if (dialogViewWrite != null) {
                // Every branch follows the same pattern. It finds the views, makes them read-only,
                // fills them from param_list, then shows a dialog whose only button closes it.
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
                        // indexOf gives -1 when param_28_value is not one of the entries in
                        // param_28.
                        param28Choice.setSelection(param_list.param_28.indexOf(param_list.param_28_value))

                        // Disabled so the stored value can be viewed but not changed.
                        param28Choice.isEnabled = false

                        // A null listener on the negative button still dismisses the dialog when
                        // it is pressed.
                        val dial = AlertDialog.Builder(activity)
                            .setTitle("Conf Param $paramID")
                            .setView(dialogViewWrite)
                            .setNegativeButton("Return", null)
                            .create()
                        // The window exists once create() has run, so the background is set before
                        // show().
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                    }

                    "2D" -> {
                        val param2DChoice = dialogViewWrite.findViewById<EditText>(R.id.param_2D_choice)
                        val param2DChoiceUnit =
                            dialogViewWrite.findViewById<Spinner>(R.id.param_2D_choice_unit)

                        // Consuming the long press keeps the selection and paste menu from opening
                        // on the field.
                        param2DChoice.setOnLongClickListener { true }
                        // Without focus the field cannot take keyboard input, so together with the
                        // line above it is display-only.
                        param2DChoice.isFocusable = false

                        param2DChoiceUnit.isEnabled = false

                        val adapterParamInfoUnit = ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item,
                            param_list.info_unit
                        )
                        adapterParamInfoUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        param2DChoiceUnit.adapter = adapterParamInfoUnit

                        // The value is shown with its default toString() formatting.
                        param2DChoice.setText(param_list.param_2D.toString())
                        // 2D and 3D both use info_unit and info_unit_value, so their dialogs
                        // always show the same unit.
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

                        // Same unit list and selected value as 2D, see above.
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
                        // Parameter 60 has the most fields. Nine text fields and one spinner are
                        // all made read-only below.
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

                        // AccConfig is set as it is stored, without toString(), unlike the other
                        // fields.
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

                        // indexOf gives -1 when param_60_Duration_value is not in
                        // param_60_Duration.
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
                        // indexOf gives -1 when param_7E_Threshold_value is not in
                        // param_7E_Threshold.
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
                        // indexOf gives -1 when param_7F_Threshold_value is not in
                        // param_7F_Threshold.
                        param7FChoiceThreshold.setSelection(param_list.param_7F_Threshold.indexOf(param_list.param_7F_Threshold_value))

                        // The duration field is filled from param_7F_Delay.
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

                        // The "consecutive" fields are filled from the param_DF_Number_* values.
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
                        // One switch per configuration flag, b7 down to b0, each read from the
                        // matching param_F4_Configuration_b* value.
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

                        // Not clickable, so taps do not toggle the switches. Setting isChecked in
                        // code below still works.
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

                        // Set after the switches are made unclickable, since that only blocks user
                        // taps.
                        paramF4Confb7.isChecked = param_list.param_F4_Configuration_b7
                        paramF4Confb6.isChecked = param_list.param_F4_Configuration_b6
                        paramF4Confb5.isChecked = param_list.param_F4_Configuration_b5
                        paramF4Confb4.isChecked = param_list.param_F4_Configuration_b4
                        paramF4Confb3.isChecked = param_list.param_F4_Configuration_b3
                        paramF4Confb2.isChecked = param_list.param_F4_Configuration_b2
                        paramF4Confb1.isChecked = param_list.param_F4_Configuration_b1
                        paramF4Confb0.isChecked = param_list.param_F4_Configuration_b0
                        paramF4ChoiceMaxWifi.setText(param_list.param_F4_MaxWifi.toString())
                        // The min field reads param_F4_MiniWifi.
                        paramF4ChoiceMinWifi.setText(param_list.param_F4_MiniWifi.toString())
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
     * entry to showWriteParamClick.
     */
    private fun showWriteParam(generic: Boolean) {
        // A null parent is passed because the view is attached to the dialog through setView.
        val dialogView = layoutInflater.inflate(R.layout.write_param, null)

        val spinner1 = dialogView.findViewById<Spinner>(R.id.write_param_choice)

        val options1W : List<String>

        // Which list is shown depends on the generic flag, and that same flag is passed on to the
        // OK handler.
        if (generic){
            options1W = param_list.generic_param
        }
        else{
            options1W = param_list.clover_param
        }

        // Entries are shown as they are stored in the list.
        val adapter1 = ArrayAdapter(this, android.R.layout.simple_spinner_item, options1W)
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner1.adapter = adapter1

        // The spinner itself is passed to the OK handler, so the selection is read when OK is
        // pressed rather than when the dialog opens.
        val dial = AlertDialog.Builder(this)
            .setTitle("Select your options")
            .setView(dialogView)
            .setPositiveButton("OK") { di, i -> showWriteParamClick(spinner1, generic, this, di, i) }
            .setNegativeButton("Cancel", null)
            .create()
        // The window exists after create(), so the background is applied before the dialog is
        // shown.
        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dial.show()
    }
}
