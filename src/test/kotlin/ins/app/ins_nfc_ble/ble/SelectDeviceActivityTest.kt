/*
 * Drives SelectDeviceActivity under Robolectric. Each test starts with permissions not yet given
 * and answers the screen's request. The tests then check the scan list, the screen a tap opens and
 * its extras, black list filtering, loading a list file, adding to the list from a device screen,
 * and saving the list back.
 */
package ins.app.ins_nfc_ble.ble

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch

import ins.app.ins_nfc_ble.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SelectDeviceActivityTest {
    private lateinit var screen: SelectDeviceActivity
    private lateinit var asked: List<String>

    @Before
    fun start() {
        // With nothing granted, the screen must ask, so the test can check what it asked for.
        blePhone(allowed = false)
        screen = open(SelectDeviceActivity::class.java)
        asked = allowAsked(screen)
    }

    @After
    fun close() = closeScreens()

    private fun listed(): List<String> {
        val list = screen.findViewById<ListView>(R.id.selectDeviceList)
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun tap(name: String): Intent {
        // The click goes to the position the name has in the adapter, as a real tap would.
        screen.findViewById<ListView>(R.id.selectDeviceList).performItemClick(null, listed().indexOf(name), 0)
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun scanListsTheTrackersAndATapOpensTheChosenProductScreen() {
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION), asked)
        assertEquals(listOf("SQUIDDY-0001", "TRACER-0002"), listed())
        screen.findViewById<RadioButton>(R.id.checkTracerCell).isChecked = true
        // Set beforehand so the assertion below shows that the tap itself reset it.
        Helper.addBlackList = true
        val opened = tap("TRACER-0002")
        assertEquals(TracerCellActivity::class.java.name, opened.component!!.className)
        assertEquals("C0:FF:EE:00:00:02", opened.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS))
        assertEquals("TRACER-0002", opened.getStringExtra(SelectDeviceActivity.EXTRA_NAME))
        assertEquals("Tracer Cell", opened.getStringExtra(SelectDeviceActivity.EXTRA_TYPE))
        assertFalse(Helper.addBlackList)

        screen.findViewById<RadioButton>(R.id.checkSquiddy).isChecked = true
        assertEquals(SquiddyActivity::class.java.name, tap("SQUIDDY-0001").component!!.className)
        // Refresh clears the list and scans again; both trackers are still in range, so the same
        // two names return.
        screen.findViewById<Button>(R.id.selectDeviceRefresh).performClick()
        assertEquals(listOf("SQUIDDY-0001", "TRACER-0002"), listed())
    }

    @Test
    fun blackListModeHidesTheListedDevicesAndTheScreensAddToTheList() {
        // The trailing blank lines check that loadList drops empty names.
        val file = File.createTempFile("devices", ".txt").apply { writeText("SQUIDDY-0001\n\n") }
        screen.findViewById<Switch>(R.id.listeSwitch).isChecked = true
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Feeding the file's Uri back as the picker's result runs loadList, as a real pick would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(Helper.isListed())
        assertEquals(listOf("SQUIDDY-0001"), Helper.device_filter_list)

        screen.findViewById<Switch>(R.id.BlackSwitch).isChecked = true
        assertTrue(Helper.isblackList)
        // Turning black list mode on rescans, and the listed SQUIDDY-0001 is now left out.
        assertEquals(listOf("TRACER-0002"), listed())

        // "Add to list" on a device screen adds its name once
        screen.findViewById<RadioButton>(R.id.checkTracerCell).isChecked = true
        val tracer = open(TracerCellActivity::class.java, tap("TRACER-0002"))
        tracer.findViewById<Button>(R.id.add_black_default).performClick()
        // The second click must not add the name again; it only shows the toast checked below.
        tracer.findViewById<Button>(R.id.add_black_default).performClick()
        assertEquals("Device already added to the list", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("SQUIDDY-0001", "TRACER-0002"), Helper.device_filter_list)

        screen.findViewById<Button>(R.id.saveListe).performClick()
        // saveListe writes to the picked file, since Helper.listFile still holds its Uri.
        assertEquals("SQUIDDY-0001\nTRACER-0002\n", file.readText())
    }
}
