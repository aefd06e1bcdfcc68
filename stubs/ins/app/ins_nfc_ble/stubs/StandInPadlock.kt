/*
 * STAND-IN (stubs/, not the product): an NFC-V padlock, a device that can't be had here.
 * It serves the mailbox commands the NFC screens send (02AD020D dynamic register, 02AB02 message
 * length, 02AC0200LL read message, 02AA02LL.. write message). Presented, it offers its record
 * (one leading byte, the serial number, a mode byte with bit 1 set when encrypted). It answers
 * each command from what it receives: in simple mode the command code, its state and status 00;
 * in encrypted mode the same, after the SSID exchange, AES-OFB with its key and IV and a CRC.
 */
package ins.app.ins_nfc_ble.stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle

import ins.app.ins_nfc_ble.nfc.Helper
import ins.app.ins_nfc_ble.nfc.Helper_val

import java.security.SecureRandom

class StandInPadlock(val sn: String, private val encrypted: Boolean, private val key: ByteArray, private val iv: ByteArray) {

    companion object {
        private val inField = HashMap<String, StandInPadlock>()

        @Synchronized
        fun at(tagId: ByteArray): StandInPadlock? = inField[Helper.byteArrayToHexString(tagId)]
    }

    private var mailbox = ByteArray(0)
    private var waiting = false
    private var ssid = ""
    private var locked = false
    private var sealId = "0000"
    private var mode = "B3"

    // Commands the padlock has received, decrypted, for the one holding it
    val received = ArrayList<String>()

    /**
     * Brings the padlock into the phone's field; the tag is what Android's NFC service hands on.
     */
    fun present(): Tag {
        val extras = Bundle().apply {
            putByte(NfcV.EXTRA_RESP_FLAGS, 0)
            putByte(NfcV.EXTRA_DSFID, 0)
        }
        val id = Helper.hexStringToByteArray(sn + "E002")
        synchronized(StandInPadlock) {
            inField[Helper.byteArrayToHexString(id)] = this
            mailbox = Helper.hexStringToByteArray("10" + sn + if (encrypted) "02" else "00")
            waiting = true
        }
        return Tag.createMockTag(id, intArrayOf(TagTechnology.NFC_V), arrayOf(extras), 0L)
    }

    fun remove() {
        synchronized(StandInPadlock) { inField.values.remove(this) }
    }

    fun transceive(frame: ByteArray): ByteArray = synchronized(StandInPadlock) {
        if (this !in inField.values) throw TagLostException("Tag was lost.")
        val hex = Helper.byteArrayToHexString(frame)
        when {
            hex == "02AD020D" -> byteArrayOf(0, if (waiting) 0x03 else 0x01)
            hex == "02AB02" -> byteArrayOf(0, (mailbox.size - 1).toByte())
            hex.startsWith("02AC0200") && frame.size == 5 -> {
                waiting = false
                byteArrayOf(0) + mailbox.copyOf(minOf(mailbox.size, (frame[4].toInt() and 0xFF) + 1))
            }
            hex.startsWith("02AA02") && frame.size > 4 -> {
                val message = frame.copyOfRange(4, minOf(frame.size, 4 + (frame[3].toInt() and 0xFF) + 1))
                mailbox = if (encrypted) encryptedAnswer(message) else Helper.hexStringToByteArray(answer(Helper.byteArrayToHexString(message)))
                waiting = true
                byteArrayOf(0)
            }
            else -> byteArrayOf(1, 1)
        }
    }

    // The command code, what the command changed, then status 00
    private fun answer(cmd: String): String {
        received.add(cmd)
        val code = cmd.take(2)
        val action = cmd.indexOf("EEEEEEEE").takeIf { it >= 0 }?.let { cmd.substring(it + 8, it + 10) }
        val state = when {
            action == "40" -> { locked = false; "00" }
            action == "41" || action == "42" || action == "43" -> { locked = true; "01" }
            code == "01" -> "0102"
            code == "03" -> sealId
            code == "37" -> { sealId = cmd.drop(2); sealId }
            code == "04" -> { mode = cmd.takeLast(2); mode }
            else -> "FF"
        }
        return code + state + "00"
    }

    // Frames: 4 bytes (the SSID), the payload, CRC-16 of both; all AES-OFB
    private fun encryptedAnswer(message: ByteArray): ByteArray {
        val plain = Helper.byteArrayToHexString(Helper_val.decryptOFB(message, key, iv))
        val body = plain.dropLast(4)
        val payload = when {
            plain.length < 14 || Helper.calculateCrcCcittXmodem(body) != plain.takeLast(4) -> "FF01"
            body == "0000000039" -> {
                ssid = Helper.byteArrayToHexString(ByteArray(4).also { SecureRandom().nextBytes(it) })
                ssid
            }
            body.take(8) != ssid -> "FF02"
            else -> answer(body.drop(8))
        }
        val frame = body.take(8) + payload
        return Helper_val.encryptOFB(Helper.hexStringToByteArray(frame + Helper.calculateCrcCcittXmodem(frame)), key, iv)
    }
}
