package ins.app.ins_nfc_ble.nfc

import android.widget.Button

import ins.app.ins_nfc_ble.MainApp
import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.stubs.StandInPadlock

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NormalActivityTest {
    /**
     * Both padlocks share `Helper_val`'s key and IV and differ only in serial and the encrypted
     * flag.
     */
    private val simple = StandInPadlock("A1B2C3D4", false, Helper_val.key, Helper_val.iv)
    private val encrypted = StandInPadlock("5E6F7A8B", true, Helper_val.key, Helper_val.iv)
    // Its record holds no mode byte: six bytes are read with the status byte
    private val noModeByte = StandInPadlock("C1D2E3", false, Helper_val.key, Helper_val.iv)
    /**
     * Built anew for each test, because JUnit creates a new instance per test method.
     */
    private val controller = startOnNfcPhone(NormalActivity::class.java)
    private val screen = controller.get()

    @After
    fun takeAway() {
        simple.remove()
        encrypted.remove()
        noModeByte.remove()
    }

    @Test
    fun presentedPadlockShowsItsSnAndMode() {
        // No idling is needed: the serial and mode are shown as soon as the tag intent is handled.
        controller.hold(encrypted)
        assertEquals("Padlock SN : 5E6F7A8B", screen.text(R.id.SNSimple))
        assertEquals("Mode : Encrypted", screen.text(R.id.ModeSimple))
    }

    @Test
    fun simpleCommandBeforeTheTagAndWhileItIsHeld() {
        screen.findViewById<Button>(R.id.LockSimple).performClick()
        controller.hold(simple)
        idle(100)
        // The lock command was pressed before the tag arrived; `idle(100)` lets the exchange
        // finish.
        assertEquals("Réponse du tag : 340100", screen.text(R.id.AnswerSimple))

        controller.hold(simple)
        screen.findViewById<Button>(R.id.Version).performClick()
        // Here the padlock is held first and the button pressed after. The exchange runs on a real
        // thread, so the answer is polled for.
        idleUntil { screen.text(R.id.AnswerSimple).endsWith("01010200") }
        // `received` keeps both exchanges in order: the lock frame from the first hold, then "01".
        assertEquals(listOf("34FF1234EEEEEEEE41FFFFFFFF", "01"), simple.received)
        assertEquals("Réponse du tag : 01010200", screen.text(R.id.AnswerSimple))
        val log = LogManager.logFile(screen).readText()
        // The log line joins serial, mode, command and answer with " | ".
        assertTrue(log, log.contains("Padlock SN : A1B2C3D4 | Simple | CMD : 01 | Answer : 01010200"))
    }

    @Test
    fun recordWithoutAModeByteIsReadAsSimple() {
        screen.findViewById<Button>(R.id.Version).performClick()
        controller.hold(noModeByte)
        idle(100)
        assertEquals("Réponse du tag : 01010200", screen.text(R.id.AnswerSimple))
        // The second hold is used only to read the mode shown for this padlock.
        controller.hold(noModeByte)
        assertEquals("Mode : Simple", screen.text(R.id.ModeSimple))
    }

    @Test
    fun padlockTakenAwayBeforeTheAnswerIsReadIsTold() {
        val tooEarly = "You removed the padlock too early to read the full answer."
        screen.findViewById<Button>(R.id.LockSimple).performClick()
        controller.hold(simple)
        // The padlock is removed before any idling, so the answer cannot have been read.
        simple.remove()
        idle(100)
        assertEquals(tooEarly, ShadowToast.getTextOfLatestToast())
        // Encrypted: taken away before the SSID is read, then before the answer is read
        for (awayAfter in listOf(0L, 60L)) {
            // Reset so a toast from the previous round cannot satisfy this one.
            ShadowToast.reset()
            screen.findViewById<Button>(R.id.Seal_ID).performClick()
            controller.hold(encrypted)
            idle(awayAfter)
            encrypted.remove()
            idle(100)
            assertEquals(tooEarly, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun cancelDropsThePendingCommand() {
        screen.findViewById<Button>(R.id.UnlockSimple).performClick()
        screen.findViewById<Button>(R.id.CancelSimple).performClick()
        controller.hold(simple)
        idle(100)
        // Cancel clears the pending command: nothing reaches the padlock and the answer view stays
        // empty.
        assertEquals(emptyList<String>(), simple.received)
        assertEquals("", screen.text(R.id.AnswerSimple))
    }

    @Test
    fun encryptedCommandIsSentWithTheSsidAndItsAnswerDecrypted() {
        screen.findViewById<Button>(R.id.Seal_ID).performClick()
        controller.hold(encrypted)
        // 200 ms covers both steps of the encrypted exchange.
        idle(200)
        // Only the command frame is recorded, and the screen shows the decrypted answer.
        assertEquals(listOf("03019608"), encrypted.received)
        assertEquals("Réponse du tag : 03000000", screen.text(R.id.AnswerSimple))
    }

    @Test
    fun menuAndBackOpenTheNamedScreens() {
        shadowOf(screen).clickMenuItem(R.id.Supervisor)
        assertEquals(SupervisorActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        shadowOf(screen).clickMenuItem(R.id.LogsView)
        assertEquals(Logs::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        shadowOf(screen).clickMenuItem(R.id.MainMenu)
        assertEquals(MainApp::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Back starts `MainApp` and finishes this screen.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainApp::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
