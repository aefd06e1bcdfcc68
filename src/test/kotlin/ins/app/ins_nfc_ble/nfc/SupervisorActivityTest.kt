/*
 * Robolectric tests of `SupervisorActivity`. Before each command a 4-hex-digit user ID is typed.
 * The command goes only to padlocks whose serial is in `Helper_val.padlocks`, and the user ID
 * appears in the frame and in the log. An encrypted listed padlock is driven with its own key from
 * `Helper_val.padlocks_key`. Early removal, invalid IDs and menu navigation are also covered.
 */
package ins.app.ins_nfc_ble.nfc

import android.widget.Button
import android.widget.EditText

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
class SupervisorActivityTest {
    /**
     * `padlocks_key[1]` is paired with the serial `padlocks[1]`. This lets the test check that the
     * screen uses the key listed for that padlock rather than `Helper_val.key`.
     */
    private val key = Helper.hexStringToByteArray(Helper_val.padlocks_key[1])
    private val listed = StandInPadlock(Helper_val.padlocks[0], false, Helper_val.key, Helper_val.iv)
    private val listedEncrypted = StandInPadlock(Helper_val.padlocks[1], true, key, Helper_val.iv)
    /**
     * A serial that is absent from `Helper_val.padlocks`.
     */
    private val unlisted = StandInPadlock("99887766", false, Helper_val.key, Helper_val.iv)
    // Its record holds no mode byte: six bytes are read with the status byte
    private val noModeByte = StandInPadlock("C1D2E3", false, Helper_val.key, Helper_val.iv)
    private val controller = startOnNfcPhone(SupervisorActivity::class.java)
    private val screen = controller.get()

    @After
    fun takeAway() {
        listOf(listed, listedEncrypted, unlisted, noModeByte).forEach { it.remove() }
    }

    private fun press(userId: String, button: Int) {
        // `setText` goes through the field's input filter, so typed text that is not hex is
        // trimmed (see 632).
        screen.findViewById<EditText>(R.id.userID).setText(userId)
        screen.findViewById<Button>(button).performClick()
    }

    @Test
    fun supervisorLockOnAListedPadlockCarriesTheUserId() {
        press("12ab", R.id.SupervisorLock)
        controller.hold(listed)
        idle(100)
        // In the frame, the user ID appears in upper case as "12AB".
        assertEquals(listOf("34FF12ABEEEEEEEE43FFFFFFFF"), listed.received)
        assertEquals("Réponse du tag : 340100", screen.text(R.id.AnswerSupervisor))
        val log = LogManager.logFile(screen).readText()
        // The log keeps the user ID as typed, "12ab", both inside CMD and in the User column.
        assertTrue(log, log.contains("Padlock SN : A1B2C3D4 | Simple | CMD : 34FF12abEEEEEEEE43FFFFFFFF | Answer : 340100 | User : 12ab"))
    }

    @Test
    fun encryptedPadlockIsOperatedWithItsOwnKey() {
        press("0042", R.id.UnlockSupervisor)
        controller.hold(listedEncrypted)
        // The encrypted supervisor exchange is given 2.5 s of looper time.
        idle(2500)
        assertEquals(listOf("EEEEEEEE40FFFFFFFF0000"), listedEncrypted.received)
        assertEquals("Réponse du tag : EE0000", screen.text(R.id.AnswerSupervisor))
    }

    @Test
    fun userIdMustBeFourHexDigits() {
        press("12x", R.id.LockSupervisor)
        // The filter removed 'x', leaving only two digits, so the screen rejects the ID with a
        // toast.
        assertEquals("12", screen.findViewById<EditText>(R.id.userID).text.toString())
        assertEquals("Enter a valid UserID", ShadowToast.getTextOfLatestToast())
        controller.hold(listed)
        idle(100)
        // After a rejected ID no command is pending, and holding a listed padlock sends nothing.
        assertEquals(emptyList<String>(), listed.received)
    }

    @Test
    fun unlistedPadlockIsRefused() {
        press("1234", R.id.LockSupervisor)
        controller.hold(unlisted)
        idle(100)
        // An unlisted serial is refused with a toast before any frame is sent.
        assertEquals("You're not allowed to use this Padlock", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), unlisted.received)
    }

    @Test
    fun recordWithoutAModeByteIsReadAsSimple() {
        press("1234", R.id.LockSupervisor)
        controller.hold(noModeByte)
        // The mode is shown even though the padlock is then refused. The refusal repeats on a
        // second hold.
        assertEquals("Mode : Simple", screen.text(R.id.ModeSupervisor))
        assertEquals("You're not allowed to use this Padlock", ShadowToast.getTextOfLatestToast())
        // Reset so the second hold must raise its own toast.
        ShadowToast.reset()
        controller.hold(noModeByte)
        assertEquals("You're not allowed to use this Padlock", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun padlockTakenAwayBeforeTheAnswerIsReadIsTold() {
        val tooEarly = "You removed the padlock too early to read the full answer."
        press("1234", R.id.LockSupervisor)
        controller.hold(listed)
        listed.remove()
        idle(100)
        assertEquals(tooEarly, ShadowToast.getTextOfLatestToast())
        // Encrypted: taken away before the SSID is read, then before the answer is read
        for (awayAfter in listOf(0L, 60L)) {
            ShadowToast.reset()
            press("1234", R.id.UnlockSupervisor)
            controller.hold(listedEncrypted)
            idle(awayAfter)
            listedEncrypted.remove()
            idle(100)
            assertEquals(tooEarly, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun menuAndBackOpenTheNamedScreens() {
        shadowOf(screen).clickMenuItem(R.id.Simple)
        assertEquals(NormalActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Back starts `NormalActivity` again.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(NormalActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
