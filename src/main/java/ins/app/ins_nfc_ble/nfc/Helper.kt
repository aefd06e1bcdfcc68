/*
 * Converts between bytes and upper-case hex text, computes the CRC of a hex frame, and filters
 * typed text down to hex digits.
 */
package ins.app.ins_nfc_ble.nfc

import android.text.InputFilter
import android.text.Spanned

/**
 * Hex and CRC helpers for the padlock's NFC-V frames.
 */
object Helper {

    // Two upper-case hex digits a byte; no bytes give an empty string
    fun byteArrayToHexString(bytes: ByteArray?): String {
        val hex = StringBuilder()
        // Masking with 0xFF keeps negative bytes to two digits: -1 gives FF, not FFFFFFFF.
        bytes?.forEach { hex.append(String.format("%02X", it.toInt() and 0xFF)) }
        return hex.toString()
    }

    fun hexStringToByteArray(hex: String): ByteArray {
        // Each pair of digits gives one byte; an odd last digit is ignored, and a non-hex pair
        // throws NumberFormatException.
        return ByteArray(hex.length / 2) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    /**
     * CRC-16/XMODEM (polynomial 0x1021, initial value 0) of the bytes written in hex, as four
     * upper-case hex digits.
     */
    fun calculateCrcCcittXmodem(hex: String): String {
        var crc = 0
        for (byte in hexStringToByteArray(hex)) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            // Bits above 16 can build up within a byte's eight shifts but never reach the low 16
            // bits, so one mask per byte is enough. Example: "01" sets crc to 0x0100; seven shifts
            // bring it to 0x8000, and the eighth gives 0x11021, which is masked to 1021.
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return String.format("%04X", crc)
    }

    /**
     * Lets only hex digits through, so a typed user ID can go into a command as it is.
     */
    class HexadecimalInputFilter : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val kept = source.subSequence(start, end).filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
            // Returning null keeps the typed text as it is; otherwise only its hex digits go in,
            // so pasting "1g2" inserts "12".
            return if (kept.length == end - start) null else kept
        }
    }
}
