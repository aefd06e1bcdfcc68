/*
 * Holds shared, app-wide parameter settings as companion-object fields, so any code can read or
 * change them without creating an instance. Label lists pair a parameter name with a two-digit hex
 * identifier, and the fields below each hold values for the parameter whose identifier appears in
 * their name. Option lists give the allowed choices for a field, and a matching var holds the
 * current choice, whose default is one of that list's entries.
 */
package ins.app.ins_nfc_ble.ble

class param_list{
    companion object {

        // Generic
        val generic_param : List<String> = listOf(
            "KPA_TYPE : 28",
            "KPA_PER : 2D",
            "PEL_TYPE : 37",
            "PEL_PER : 3D",
            "MOT_SH_CONFIG : 60",
            "HG_SH_CONF : 7D",
            "FR_FALL_CONF : 7E",
            "OR_CHG_CONF : 7F",
            "LOC_CONF : F4"
        )

        /**
         * Holds the selected option for parameter 28 as the full "code -> label" text, so the hex
         * code is its first two characters.
         */
        var param_28_value : String = "00 -> Disable"

        val param_28 : List<String> = listOf(
            "00 -> Disable",
            "04 -> Special Keep-Alive frame"
        )

        /**
         * Default is 3600. There is one shared unit field, not one per parameter.
         */
        var param_2D : Int = 3600
        /**
         * Holds the selected unit, one of the info_unit entries; the default "s" is the second
         * entry.
         */
        var info_unit_value : String = "s"
        var param_37_value : String = "00 -> Disable"

        val param_37 : List<String> = listOf(
            "00 -> Disable",
            "04 -> Very long periodic event list frame"
        )

        /**
         * Default is 4 * 3600 = 14400, four times the default of param_2D.
         */
        var param_3D : Int = 4 * 3600

        var param_60_AccConfig : String = ""
        var param_60_StartDelay : Int = 0
        var param_60_StopDelay : Int = 0
        var param_60_ContDelay : Int = 0
        var param_60_OnDelay : Int = 0
        var param_60_Ts_Inc : Int = 0
        var param_60_Ts_Dec : Int = 0
        var param_60_SwtNM : Int = 0
        var param_60_Threshold : Int = 0
        var param_60_TsVTh : Int = 0


        /**
         * Duration choices are kept as strings, and param_60_Duration_value holds the chosen one,
         * which defaults to "80".
         */
        val param_60_Duration : List<String> = listOf(
            "40",
            "80",
            "120"
        )
        var param_60_Duration_value : String = "80"

        var param_7D_Threshold  : Int = 0
        var param_7D_Duration  : Int = 0
        var param_7D_DetectTimeout  : Int = 0
        var param_7D_EndTimeout  : Int = 0

        /**
         * Threshold choices for 7E rise from 156 to 500; the default selection, "219", is the
         * second entry.
         */
        val param_7E_Threshold : List<String> = listOf(
            "156",
            "219",
            "250",
            "312",
            "344",
            "406",
            "469",
            "500"
        )
        var param_7E_Threshold_value : String = "219"
        var param_7E_Duration  : Int = 0

        /**
         * Threshold choices for 7F run in descending order, unlike the 7E list; the default is
         * "70".
         */
        val param_7F_Threshold : List<String> = listOf(
            "80",
            "70",
            "60",
            "50"
        )
        var param_7F_Threshold_value : String = "70"
        var param_7F_Delay  : Int = 0

        var param_F4_LocValidity  : Int = 0
        var param_F4_LocTimeout  : Int = 0
        /**
         * Eight flags, named for bits b0 through b7, all default to false.
         */
        var param_F4_Configuration_b0  : Boolean = false
        var param_F4_Configuration_b1 : Boolean = false
        var param_F4_Configuration_b2 : Boolean = false
        var param_F4_Configuration_b3 : Boolean = false
        var param_F4_Configuration_b4 : Boolean = false
        var param_F4_Configuration_b5 : Boolean = false
        var param_F4_Configuration_b6 : Boolean = false
        var param_F4_Configuration_b7 : Boolean = false
        var param_F4_MiniWifi : Int = 0
        var param_F4_MaxWifi : Int = 0

        // Clover
        val clover_param : List<String> = listOf(
            "GNSS_CONF : C2",
            "LTE_TIMEOUTS : DF"
        )

        var param_C2_Timeout  : Int = 0
        var param_C2_HDOP  : Int = 0

        var param_DF_Number_LWM2M  : Int = 0
        var param_DF_Standard_LTE  : Int = 0
        var param_DF_Standard_LWM2M  : Int = 0
        var param_DF_Number_LTE  : Int = 0
        var param_DF_Long_LWM2M  : Int = 0
        var param_DF_Long_LTE  : Int = 0

        // units
        val info_unit : List<String> = listOf(
            "ms",
            "s",
            "min",
            "h"
        )




    }
}
