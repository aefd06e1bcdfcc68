/*
 * Loads the log file's text once, when the screen is created; lines logged later aren't shown
 * until the screen is opened again.
 */
package ins.app.ins_nfc_ble.nfc

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.EditText

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity

import ins.app.ins_nfc_ble.R

/**
 * Shows the log file, read only. Back opens the NFC screen, as the NFC screens' own back does.
 */
class Logs : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logs)

        val text = findViewById<EditText>(R.id.editTextTextMultiLineLogs)
        val file = LogManager.logFile(this)
        text.setText(if (file.exists()) file.readText() else "")
        // Consuming the long press keeps the selection and copy menu from opening; with focus off,
        // the text can't be edited either.
        text.setOnLongClickListener { true }
        text.isFocusable = false

        // From API 33, back goes through this dispatcher callback; earlier versions use the
        // onBackPressed override, and each checks the version so only one of them runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackPressedDispatcher.addCallback(this) { back() }
        }
    }

    fun back() {
        startActivity(Intent(this, NormalActivity::class.java))
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            back()
        }
    }
}
