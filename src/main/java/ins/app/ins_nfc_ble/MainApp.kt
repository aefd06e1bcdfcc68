/*
 * Shows the app's start menu and turns each of its two buttons into the start of another screen:
 * selectBLE opens SelectDeviceActivity, and selectNFC opens NormalActivity.
 */
package ins.app.ins_nfc_ble

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import ins.app.ins_nfc_ble.ble.SelectDeviceActivity
import ins.app.ins_nfc_ble.nfc.NormalActivity

/**
 * The launcher: the main menu, one button for the BLE trackers and one for the NFC padlocks.
 */
class MainApp : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)

        // Each tap starts a fresh screen on top of this one, and this one stays in the back stack.
        findViewById<Button>(R.id.selectBLE).setOnClickListener {
            startActivity(Intent(this, SelectDeviceActivity::class.java))
        }
        findViewById<Button>(R.id.selectNFC).setOnClickListener {
            startActivity(Intent(this, NormalActivity::class.java))
        }
    }
}
