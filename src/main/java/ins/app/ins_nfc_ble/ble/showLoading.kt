/*
 * Builds the progress dialog a device screen shows while it connects.
 */
package ins.app.ins_nfc_ble.ble

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import ins.app.ins_nfc_ble.R

/**
 * The loading dialog shown while a device screen connects.
 */
class showLoading : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps can't dismiss it, so the screen that shows it must dismiss
        // it itself.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.connecting_text)
            .setView(ProgressBar(requireContext()))
            .create()
    }
}
