package ins.app.ins_nfc_ble.ble

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ins.app.ins_nfc_ble.R

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TracerCellActivityTest {
    private lateinit var screen: TracerCellActivity

    @Before
    fun connect() {
        blePhone()
        screen = open(TracerCellActivity::class.java, deviceIntent(TracerCellActivity::class.java, tracerCell.address, tracerCell.name, "Tracer Cell"))
        press(R.id.controlConnectDefault)
        assertEquals("Connected", screen.text(R.id.connectionStateDefault))
    }

    @After
    fun disconnect() {
        press(R.id.controlDisconnectDefault)
        assertTrue(screen.isFinishing)
        closeScreens()
    }

    private fun press(id: Int) {
        screen.findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Always the most recent dialog shown, so it must be called right after the step that opens
     * the wanted dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

    private fun ok(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Besides running posted work, this moves the looper clock ahead by 300 ms. Anything the
        // confirm posts with a delay of up to 300 ms therefore happens before the next dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    // Picks the parameter in the read or write picker and returns the dialog that follows
    private fun choose(button: Int, param: String): AlertDialog {
        press(button)
        val picker = dialog()
        // Read buttons open the picker with `read_param_choice`; every other button opens the one
        // with `write_param_choice`.
        val spinner = picker.findViewById<Spinner>(if (button == R.id.ReadGeneric || button == R.id.ReadClover) R.id.read_param_choice else R.id.write_param_choice)
        // The first item whose text ends with the code is picked. `first` throws if no item
        // matches, which fails the test.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString().endsWith(param) })
        ok(picker)
        return dialog()
    }

    private fun field(dialog: AlertDialog, id: Int) = dialog.findViewById<EditText>(id)

    private fun write(generic: Boolean, param: String, vararg fields: Pair<Int, String>): String {
        val dialog = choose(if (generic) R.id.WriteGeneric else R.id.WriteClover, param)
        for ((id, value) in fields) field(dialog, id).setText(value)
        ok(dialog)
        // The frame built from the filled dialog is the newest entry in the tracker's `received`
        // list.
        return tracerCell.received.last()
    }

    private fun read(generic: Boolean, param: String) = choose(if (generic) R.id.ReadGeneric else R.id.ReadClover, param)

    private fun selectUnit(dialog: AlertDialog, id: Int, unit: String) {
        // The position comes from `param_list.info_unit`. A unit not in that list gives -1.
        dialog.findViewById<Spinner>(id).setSelection(param_list.info_unit.indexOf(unit))
    }

    @Test
    fun screenLeftAndReopenedWhileConnectedStillDisconnects() {
        // Left with Back while connected, then opened again
        closeScreens()
        // The screen is opened again for the same tracker while the old link is still open.
        screen = open(TracerCellActivity::class.java, deviceIntent(TracerCellActivity::class.java, tracerCell.address, tracerCell.name, "Tracer Cell"))
        shadowOf(Looper.getMainLooper()).idle()
        press(R.id.controlDisconnectDefault)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun versionDialogAndForceAcknowledgement() {
        press(R.id.controlVersionDefault)
        val version = dialog()
        assertEquals("0A1B", version.findViewById<TextView>(R.id.FW_number).text.toString())
        assertEquals("010203", version.findViewById<TextView>(R.id.FW_version).text.toString())
        press(R.id.forceKeepAlive)
        // Force Keep Alive sends a fixed frame and confirms it with a toast.
        assertEquals("010903006FFF0101", tracerCell.received.last())
        assertEquals("the \"Force\" command has been sent", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readGenericAndCloverParameters() {
        val generic = read(true, "7E")
        // A generic read frame is the prefix "0109030301", then the parameter code and one more
        // byte. The Clover read at 209 uses the shorter prefix "01040101".
        assertEquals("0109030301" + "7E03", tracerCell.received.last())
        // Reading 7E also stores the threshold in `param_list`, besides filling the dialog.
        assertEquals("219", param_list.param_7E_Threshold_value)
        assertEquals("50", field(generic, R.id.param_7E_choice_duration).text.toString())
        // In a read dialog the field only shows the value and cannot take focus.
        assertFalse(field(generic, R.id.param_7E_choice_duration).isFocusable)

        val clover = read(false, "DF")
        assertEquals("01040101" + "DF06", tracerCell.received.last())
        assertEquals("3", field(clover, R.id.param_DF_choice_consecutive_lte).text.toString())
        assertEquals("120", field(clover, R.id.param_DF_choice_long_lwm2m).text.toString())
    }

    @Test
    fun writtenParametersReadBack() {
        val dialog2D = choose(R.id.WriteGeneric, "2D")
        selectUnit(dialog2D, R.id.param_2D_choice_unit, "min")
        field(dialog2D, R.id.param_2D_choice).setText("100")
        ok(dialog2D)
        // Worked example: 100 min is 6000 s, which is 200 units of 30 s, or 0x00C8 after the
        // header and "2D02". Reading the parameter back shows 6000.
        assertEquals("0109030401" + "2D02" + "00C8", tracerCell.received.last())
        assertEquals("6000", field(read(true, "2D"), R.id.param_2D_choice).text.toString())

        write(true, "60", R.id.param_60_choice_threshold to "20", R.id.param_60_choice_on_delay to "300")
        read(true, "60")
        // Reading 60 parses the answer into the integer fields of `param_list`, which hold what
        // was just written.
        assertEquals(20, param_list.param_60_Threshold)
        assertEquals(300, param_list.param_60_OnDelay)

        val f4 = choose(R.id.WriteGeneric, "F4")
        f4.findViewById<Switch>(R.id.confb6).isChecked = true
        field(f4, R.id.param_F4_choice_loc_valid_delay).setText("90")
        ok(f4)
        val back = read(true, "F4")
        assertTrue(back.findViewById<Switch>(R.id.confb6).isChecked)
        assertEquals("90", field(back, R.id.param_F4_choice_loc_valid_delay).text.toString())

        write(false, "DF", R.id.param_DF_choice_standard_lte to "42")
        assertEquals("42", field(read(false, "DF"), R.id.param_DF_choice_standard_lte).text.toString())
    }

    @Test
    fun userFrameIsSentAndAnswered() {
        press(R.id.send_user_frame)
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.cmd).setText("0A0B")
        ok(dialog)
        assertEquals("0A0B", tracerCell.received.last())
        assertEquals("FE0A0B", screen.text(R.id.answerDefault))
    }

    private fun answer(frame: String) {
        // Fakes a tracker notification by broadcasting the data-available action with the hex
        // frame as its extra. The screen's parser sees it as if it had come over BLE.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
            Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE").putExtra("com.example.bluetooth.le.EXTRA_DATA", frame))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun answerParserRules() {
        answer("0BADF00D")
        // A frame that no command asked for only raises a toast.
        assertEquals("Answer not expected", ShadowToast.getTextOfLatestToast())
        // An answer for another parameter than the last one asked is left alone
        Helper.cmd_write = "01090303017E03"
        param_list.param_28_value = param_list.param_28[0]
        // `cmd_write` asks for 7E while this answer is for 28, so `param_28_value` keeps its
        // preset value.
        answer("010A038301280104")
        assertEquals(param_list.param_28[0], param_list.param_28_value)
        Helper.cmd_write = "01090303012801"
        // The same answer for 28, now matching `cmd_write` and written in lower case, is parsed
        // and sets `param_28[1]`.
        answer("010a038301280104")
        assertEquals(param_list.param_28[1], param_list.param_28_value)
    }

    @Test
    fun encodersRoundAndCap() {
        val cases = listOf("95" to "s", "100" to "h", "45" to "min")
        val sent = cases.map { (value, unit) ->
            val dialog = choose(R.id.WriteGeneric, "3D")
            selectUnit(dialog, R.id.param_3D_choice_unit, unit)
            field(dialog, R.id.param_3D_choice).setText(value)
            ok(dialog)
            // `drop(14)` removes the 14 hex digits of "0109030401" and "3D02", leaving the value.
            // For example, the capped 72 h is 259200 s, which is 8640 units of 30 s, or 0x21C0.
            tracerCell.received.last().drop(14)
        }
        // 95 s is 90 s, three 30 s units; 100 h is capped at 72 h; 45 min is 90 units
        assertEquals(listOf("0003", "21C0", "005A"), sent)

        // A duration of 1000 is capped at 0x3F (63). A duration of 125 is encoded as 0x0D (13).
        assertEquals("3F", write(true, "7E", R.id.param_7E_choice_duration to "1000").takeLast(2))
        assertEquals("0D", write(true, "7E", R.id.param_7E_choice_duration to "125").takeLast(2))
        // `substring(16, 18)` takes the byte after the 16-digit header. A threshold of 100 is
        // capped at 0x3F.
        assertEquals("3F", write(true, "60", R.id.param_60_choice_threshold to "100").substring(16, 18))
        // `max_wifi` is kept between 1 and 10: 0 is raised to 01, and 12 is lowered to 0A.
        assertEquals("01", write(true, "F4", R.id.param_F4_choice_max_wifi to "0").substring(16, 18))
        assertEquals("0A", write(true, "F4", R.id.param_F4_choice_max_wifi to "12").substring(16, 18))
    }
}
