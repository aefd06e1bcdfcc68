package ins.app.ins_nfc_ble.ble

import android.view.View
import android.widget.Button

import androidx.fragment.app.DialogFragment

import ins.app.ins_nfc_ble.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SquiddyActivityTest {
    private lateinit var screen: SquiddyActivity

    @Before
    fun start() {
        blePhone()
    }

    @After
    fun close() = closeScreens()

    private fun open() {
        screen = open(SquiddyActivity::class.java, deviceIntent(SquiddyActivity::class.java, squiddy.address, squiddy.name, "Squiddy"))
    }

    private fun press(id: Int) {
        screen.findViewById<Button>(id).performClick()
        idle()
    }

    @Test
    fun connectVersionLockAndDisconnect() {
        open()
        // Version is pressed before any connection, so nothing may reach the device and `received`
        // stays empty.
        press(R.id.controlVersionSquiddy)
        assertEquals(emptyList<String>(), squiddy.received)

        // The click is made without idling. This lets the test catch the in-between state, where
        // the label reads "Pending…" and the loading dialog is up, before the connection finishes.
        screen.findViewById<Button>(R.id.controlConnectSquiddy).performClick()
        assertEquals("Pending…", screen.text(R.id.connectionStateSquiddy))
        // Pending fragment transactions are run first, so the loading dialog fragment is added and
        // can be found by its tag.
        screen.supportFragmentManager.executePendingTransactions()
        val loading = screen.supportFragmentManager.findFragmentByTag("loading_dialog") as DialogFragment
        assertTrue(loading.dialog!!.isShowing)
        idle()
        assertEquals("Connected", screen.text(R.id.connectionStateSquiddy))
        assertTrue(loading.dialog == null || !loading.dialog!!.isShowing)

        press(R.id.controlVersionSquiddy)
        // Only the first seven characters of the version answer are checked.
        assertEquals("8101020", screen.text(R.id.answerSquiddy).take(7))
        press(R.id.controlLockSquiddy)
        // `received` keeps every frame in order: the version request "01", then the lock frame.
        assertEquals(listOf("01", "020000000000050001420A0A00"), squiddy.received)
        assertEquals("8200", screen.text(R.id.answerSquiddy))

        press(R.id.controlDisconnectSquiddy)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun screenRecreatedWhileConnectedStillDisconnects() {
        val controller = Robolectric.buildActivity(SquiddyActivity::class.java,
            deviceIntent(SquiddyActivity::class.java, squiddy.address, squiddy.name, "Squiddy")).setup()
        controller.get().findViewById<Button>(R.id.controlConnectSquiddy).performClick()
        idle()
        // `recreate` replaces the activity instance. The test then checks that the new instance
        // can still disconnect a link opened by the old one.
        controller.recreate()
        idle()
        screen = controller.get()
        press(R.id.controlDisconnectSquiddy)
        assertTrue(screen.isFinishing)
        controller.close()
    }

    @Test
    fun blackListButtonAddsTheDeviceAndDisconnects() {
        // `Helper` globals are set before the screen opens. The list file is a plain file URI, and
        // blacklist mode is on.
        Helper.listFile = android.net.Uri.parse("file:///list.txt")
        Helper.isblackList = true
        open()
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.controlBlackSquiddy).visibility)
        press(R.id.controlConnectSquiddy)
        press(R.id.controlBlackSquiddy)
        // After a connection, the black button puts the device name into `device_filter_list` and
        // closes the screen.
        assertEquals(listOf(squiddy.name), Helper.device_filter_list)
        assertTrue(screen.isFinishing)
    }
}
