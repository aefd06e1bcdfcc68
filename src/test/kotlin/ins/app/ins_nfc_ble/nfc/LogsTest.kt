package ins.app.ins_nfc_ble.nfc

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText

import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.ble.Helper as BleHelper
import ins.app.ins_nfc_ble.stubs.StandInDownloads
import ins.app.ins_nfc_ble.stubs.StandInPadlock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own freshly started
     * screen.
     */
    private val controller = startOnNfcPhone(NormalActivity::class.java)
    private val screen = controller.get()

    @Test
    fun logsViewShowsPadlockAndTrackerLines() {
        val padlock = StandInPadlock("A1B2C3D4", false, Helper_val.key, Helper_val.iv)
        // Version is pressed before the padlock is held. The command is sent when the tag arrives,
        // and `idle(100)` lets the exchange finish before the padlock is taken away.
        screen.findViewById<Button>(R.id.Version).performClick()
        controller.hold(padlock)
        idle(100)
        padlock.remove()
        // The BLE helper writes into the same log, so the BLE line follows the NFC line.
        BleHelper.log(screen, "CMD send : 01", "TRACER-0002", "Tracer Cell")

        shadowOf(screen).clickMenuItem(R.id.LogsView)
        // The menu only records an intent, so `Logs` is built from that recorded intent.
        val logs = Robolectric.buildActivity(Logs::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val lines = logs.findViewById<EditText>(R.id.editTextTextMultiLineLogs).text.toString().lines()
        // Only the end of each line is checked, since each line begins with text the test does not
        // fix.
        assertTrue(lines[0], lines[0].endsWith("| NFC | Padlock SN : A1B2C3D4 | Simple | CMD : 01 | Answer : 01010200"))
        assertTrue(lines[1], lines[1].endsWith("| BLE | Tracer Cell | TRACER-0002 | CMD send : 01"))
        logs.onBackPressedDispatcher.onBackPressed()
        // Back starts `NormalActivity` again rather than only finishing.
        assertEquals(NormalActivity::class.java.name, shadowOf(logs).nextStartedActivity.component!!.className)
    }

    @Test
    fun logsShareSendsTheLogFileThroughTheFileProvider() {
        LogManager.append(screen, "line to share")
        shadowOf(screen).clickMenuItem(R.id.LogsShare)
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Without the read-grant flag, the app receiving the share could not open the `content:`
        // URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ins.app.ins_nfc_ble.fileprovider", uri.authority)
        // Reading through the app's own resolver shows that the URI leads to the log file and its
        // latest line.
        val shared = screen.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(shared, shared.endsWith("| line to share\n"))
    }

    @Test
    fun logsDownloadLeavesACopyInDownloads() {
        // The phone's MediaStore
        val downloads = Robolectric.setupContentProvider(StandInDownloads::class.java, MediaStore.AUTHORITY)
        LogManager.append(screen, "line to keep")
        shadowOf(screen).clickMenuItem(R.id.LogsDownload)
        // `single()` fails if the download left no file or more than one.
        val copy = downloads.folder.listFiles()!!.single()
        assertEquals(LogManager.logFile(screen).readText(), copy.readText())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Logs saved in Downloads"))
    }
}
