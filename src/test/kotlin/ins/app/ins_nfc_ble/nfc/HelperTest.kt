/*
 * Unit tests of the NFC `Helper` codecs. They cover CRC-16/XMODEM over hex input, hex to bytes and
 * back in upper case, AES-OFB through `Helper_val` with its key and IV, and the hex input filter.
 * Robolectric is needed because the filter test uses Android text classes.
 */
package ins.app.ins_nfc_ble.nfc

import android.text.SpannableStringBuilder

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelperTest {

    @Test
    fun crcIsXmodemOfTheBytes() {
        // CRC-16/XMODEM check value: "123456789"
        assertEquals("31C3", Helper.calculateCrcCcittXmodem("313233343536373839"))
        // Empty input gives the initial value, "0000".
        assertEquals("0000", Helper.calculateCrcCcittXmodem(""))
    }

    @Test
    fun hexRoundTripIsUpperCaseTwoDigitsAByte() {
        val bytes = Helper.hexStringToByteArray("00ff7f80aB")
        // Kotlin bytes are signed, so FF is -1 and 80 is -128. Mixed-case input is accepted.
        assertArrayEquals(byteArrayOf(0, -1, 127, -128, -85), bytes)
        assertEquals("00FF7F80AB", Helper.byteArrayToHexString(bytes))
    }

    @Test
    fun ofbMatchesTheNistVectorAndRoundTrips() {
        // NIST SP 800-38A F.4.1, OFB-AES128, first block
        val plain = Helper.hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172A")
        // The expected block holds only if `Helper_val.key` and `iv` are the key and IV of that
        // vector.
        val cipher = Helper_val.encryptOFB(plain, Helper_val.key, Helper_val.iv)
        assertEquals("3B3FD92EB72DAD20333449F8E83CFB4A", Helper.byteArrayToHexString(cipher))
        // A frame shorter than a block, as the padlock's are
        val frame = Helper.hexStringToByteArray("000000003901AB")
        // OFB is a stream mode, so the cipher is as long as the input. A 7-byte frame round-trips
        // with no padding.
        assertArrayEquals(frame, Helper_val.decryptOFB(Helper_val.encryptOFB(frame, Helper_val.key, Helper_val.iv), Helper_val.key, Helper_val.iv))
    }

    @Test
    fun hexFilterKeepsOnlyHexDigits() {
        val text = SpannableStringBuilder()
        text.filters = arrayOf(Helper.HexadecimalInputFilter())
        // Characters that are not hex digits are dropped, including '-' and space. Letters keep
        // their case.
        text.append("1g2-Fa z")
        assertEquals("12Fa", text.toString())
    }
}
