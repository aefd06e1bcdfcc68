/*
 * STAND-IN (stubs/, not the product): the phone's MediaStore Downloads collection, which the
 * Android host provides and Robolectric does not. An insert makes a file in a folder of its own;
 * the returned URI opens it.
 */
package ins.app.ins_nfc_ble.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import java.io.File

class StandInDownloads : ContentProvider() {

    private val files = ArrayList<File>()

    lateinit var folder: File

    override fun onCreate(): Boolean {
        folder = File(context!!.cacheDir, "Download").apply { mkdirs() }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Only the display name is read, and a repeated name reuses the same file, where
        // MediaStore would give the new file a different name.
        files.add(File(folder, values?.getAsString(MediaStore.Downloads.DISPLAY_NAME) ?: "download${files.size}"))
        return Uri.withAppendedPath(uri, (files.size - 1).toString())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt()], ParcelFileDescriptor.parseMode(mode))

    /**
     * Queries give null here, unlike MediaStore, which returns a cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String = "text/plain"
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}
