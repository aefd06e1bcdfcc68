/*
 * Keeps one plain-text log file in the app's private files directory. The companion appends dated
 * lines from any caller. An instance, made with a context able to start screens, hands the file to
 * a share chooser or copies it into Downloads.
 */
package ins.app.ins_nfc_ble.nfc

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's one log file (NFC and BLE lines), shared or copied to Downloads.
 */
class LogManager(private val context: Context) {

    companion object {
        private const val LOG_FILE = "logs.txt"
        private const val AUTHORITY = "ins.app.ins_nfc_ble.fileprovider"

        /**
         * All readers and writers find the file through this one path.
         */
        fun logFile(context: Context) = File(context.filesDir, LOG_FILE)

        // One line: date and time, then the fields
        @Synchronized
        fun append(context: Context, line: String) {
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            logFile(context).appendText("$date | $line\n")
        }
    }

    fun shareLogFile() {
        val file = logFile(context)
        // An empty file is created first, so sharing or saving works before anything has been
        // logged.
        file.createNewFile()
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Share logs"))
    }

    fun saveLogFileToDownloads() {
        val file = logFile(context)
        file.createNewFile()
        // The timestamp, to the second, gives each save its own file name.
        val name = "logs_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".txt"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                Toast.makeText(context, "Logs could not be saved", Toast.LENGTH_SHORT).show()
                return
            }
            context.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
        } else {
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Below Android 10 the file is copied straight into the public Downloads folder,
            // replacing any file of the same name.
            file.copyTo(File(downloads, name), overwrite = true)
        }
        Toast.makeText(context, "Logs saved in Downloads as $name", Toast.LENGTH_SHORT).show()
    }
}
