/*
 * Checks under Robolectric that the start menu's two buttons start the BLE and NFC screens, and
 * that the BLE button is labelled BLE.
 */
package ins.app.ins_nfc_ble

import android.widget.Button

import ins.app.ins_nfc_ble.ble.SelectDeviceActivity
import ins.app.ins_nfc_ble.nfc.NormalActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainAppTest {

    @Test
    fun menuButtonsOpenTheBleAndNfcScreens() {
        val main = Robolectric.buildActivity(MainApp::class.java).setup().get()
        main.findViewById<Button>(R.id.selectBLE).performClick()
        // nextStartedActivity takes the intent off the recorded queue, so the next check sees only
        // the NFC screen's start.
        assertEquals(SelectDeviceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<Button>(R.id.selectNFC).performClick()
        assertEquals(NormalActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("BLE", main.findViewById<Button>(R.id.selectBLE).text.toString())
    }
}
