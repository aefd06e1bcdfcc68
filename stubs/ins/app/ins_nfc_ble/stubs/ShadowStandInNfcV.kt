/*
 * STAND-IN (stubs/, not the product): the phone's NFC service for NfcV, under Robolectric.
 * connect() and transceive() reach the stand-in padlock whose tag this is, while it is in the
 * field; out of it, they fail as Android's do.
 */
package ins.app.ins_nfc_ble.stubs

import android.nfc.TagLostException
import android.nfc.tech.NfcV

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

import java.io.IOException

@Implements(NfcV::class)
class ShadowStandInNfcV : ShadowBasicTagTechnology() {

    @RealObject
    private lateinit var nfcV: NfcV

    @Implementation
    override fun connect() {
        if (StandInPadlock.at(nfcV.tag.id) == null) throw IOException("Tag out of the field")
        super.connect()
    }

    @Implementation
    fun transceive(data: ByteArray): ByteArray {
        // Sending before connect() throws IOException in this stub, unlike Android, which throws
        // IllegalStateException.
        if (!isConnected()) throw IOException("Not connected")
        val padlock = StandInPadlock.at(nfcV.tag.id) ?: throw TagLostException("Tag was lost.")
        return padlock.transceive(data)
    }
}
