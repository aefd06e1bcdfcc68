/*
 * Holds the padlocks' fixed settings, does AES in OFB mode for encrypted-mode frames, and formats
 * the padlock log lines that LogManager writes.
 */
package ins.app.ins_nfc_ble.nfc

import android.content.Context

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The padlocks' modes, keys and the supervisor's list, AES-OFB, and the padlock log line.
 */
object Helper_val {
    const val SIMPLE_MODE = 1
    const val ENCRYPTION_MODE = 2

    // AES-128 key and IV of a padlock in encrypted mode. Placeholders (the AES sample key), not
    // the padlocks' own: a site's own values go here.
    val key: ByteArray = Helper.hexStringToByteArray("2B7E151628AED2A6ABF7158809CF4F3C")
    val iv: ByteArray = Helper.hexStringToByteArray("000102030405060708090A0B0C0D0E0F")

    // Padlocks a supervisor may operate, and each one's key at the same index. Placeholders: a
    // site's own padlocks and keys go here.
    val padlocks: List<String> = listOf("A1B2C3D4", "0BADCAFE")
    /**
     * Kept index-aligned with padlocks: adding or removing a padlock means the same change at the
     * same index here.
     */
    val padlocks_key: List<String> = listOf("000102030405060708090A0B0C0D0E0F", "F05F172F5369158CA52AFE7B46A8BBE7")

    fun encryptOFB(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray = ofb(Cipher.ENCRYPT_MODE, data, key, iv)

    fun decryptOFB(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray = ofb(Cipher.DECRYPT_MODE, data, key, iv)

    /**
     * OFB turns AES into a stream cipher, so no padding is used and the output is as long as the
     * input; the key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
     */
    private fun ofb(mode: Int, data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/OFB/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /**
     * Appends one padlock line to the log file.
     */
    fun log(context: Context, sn: String, payload: String, cmd: String, encrypted: Boolean, idUser: String = "") {
        val mode = if (encrypted) "Encrypted" else "Simple"
        // Example: SN A1B2C3D4 in simple mode with no user gives "NFC | Padlock SN : A1B2C3D4 |
        // Simple | CMD : ... | Answer : ...", with no user field.
        val user = if (idUser.isEmpty()) "" else " | User : $idUser"
        LogManager.append(context, "NFC | Padlock SN : $sn | $mode | CMD : $cmd | Answer : $payload$user")
    }
}
