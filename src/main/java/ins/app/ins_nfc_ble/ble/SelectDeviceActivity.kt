/*
 * Runs a BLE scan while the screen is in front, lists each named device once, and starts the
 * chosen product's screen with the device's address, name and product label. The scan restarts on
 * every change that alters what should be shown: resume, refresh, the black list switch, loading
 * or unloading a list, and Bluetooth being turned on. The list file's Uri and names live in
 * Helper, so they survive this screen and are read by the device screens.
 */
package ins.app.ins_nfc_ble.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import ins.app.ins_nfc_ble.R

/**
 * Scans for the trackers around and opens the screen of the chosen product for a tapped one.
 * A list file of device names can be loaded; in black list mode its names are left out.
 */
@SuppressLint("MissingPermission")
class SelectDeviceActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ADDRESS = "ins.app.ins_nfc_ble.EXTRA_ADDRESS"
        const val EXTRA_NAME = "ins.app.ins_nfc_ble.EXTRA_NAME"
        const val EXTRA_TYPE = "ins.app.ins_nfc_ble.EXTRA_TYPE"
    }

    // Devices listed, in the order found: address to name
    private val found = LinkedHashMap<String, String>()
    /**
     * found and names are filled together, so a position in the list view is the same index into
     * found's entries.
     */
    private lateinit var names: ArrayAdapter<String>
    private var scanning = false

    /**
     * Below Android 12 only location is needed for a scan; from Android 12 on, the Bluetooth
     * permissions are asked for as well.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Without neverForLocation on BLUETOOTH_SCAN, the scan gets no results unless location is held too
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * A refusal of any permission means no scan; onResume asks again the next time the screen
     * comes back.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) startScan()
        else Toast.makeText(this, R.string.need_bluetooth, Toast.LENGTH_SHORT).show()
    }

    private val askBluetoothOn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startScan()
        else Toast.makeText(this, R.string.bluetooth_cancelled, Toast.LENGTH_SHORT).show()
    }

    private val openList = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            // Unchecking here runs the switch's listener with false, which clears the list state
            // and rescans.
            findViewById<Switch>(R.id.listeSwitch).isChecked = false
        } else {
            loadList(uri)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Devices that advertise no name are never listed.
            val name = result.device.name ?: return
            if (Helper.isblackList && Helper.device_filter_list.contains(name)) return
            // put returns an old name only for an address seen before, so each device is listed
            // once; a later name change for it is kept in found but not shown.
            if (found.put(result.device.address, name) == null) names.add(name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_device_layout)

        names = ArrayAdapter(this, R.layout.list_item, R.id.textViewItem, ArrayList())
        val list = findViewById<ListView>(R.id.selectDeviceList)
        list.adapter = names
        list.setOnItemClickListener { _, _, position, _ ->
            val (address, name) = found.entries.elementAt(position).toPair()
            val squiddy = findViewById<RadioButton>(R.id.checkSquiddy).isChecked
            val screen = if (squiddy) SquiddyActivity::class.java else TracerCellActivity::class.java
            // EXTRA_TYPE carries the radio choice as display text, for example Tracer Cell.
            val type = getString(if (squiddy) R.string.squiddy else R.string.tracer_cell)
            // One add to the list per device screen
            Helper.addBlackList = false
            startActivity(
                Intent(this, screen)
                    .putExtra(EXTRA_ADDRESS, address)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_TYPE, type)
            )
        }

        findViewById<Button>(R.id.selectDeviceRefresh).setOnClickListener { startScan() }

        val black = findViewById<Switch>(R.id.BlackSwitch)
        black.isChecked = Helper.isblackList
        // Rescanning makes the new mode apply to a list built from scratch rather than to the
        // devices already shown.
        black.setOnCheckedChangeListener { _, checked ->
            Helper.isblackList = checked
            startScan()
        }

        val liste = findViewById<Switch>(R.id.listeSwitch)
        liste.isChecked = Helper.isListed()
        liste.setOnCheckedChangeListener { _, checked ->
            if (checked && !Helper.isListed()) {
                openList.launch(arrayOf("text/*"))
            } else if (!checked) {
                Helper.listFile = null
                Helper.device_filter_list.clear()
                startScan()
            }
        }

        findViewById<Button>(R.id.saveListe).setOnClickListener { saveList() }
    }

    override fun onResume() {
        super.onResume()
        // Scanning is stopped in onPause and restarted here, so it runs only while the screen is
        // in front.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            askPermissions.launch(permissions)
        }
    }

    override fun onPause() {
        super.onPause()
        stopScan()
    }

    private fun adapter(): BluetoothAdapter? = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    private fun startScan() {
        val adapter = adapter() ?: return
        if (!adapter.isEnabled) {
            // The scan is started again from askBluetoothOn's callback if the user turns Bluetooth
            // on.
            askBluetoothOn.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        // Stopping first keeps scanCallback from being registered twice, and the clears start the
        // list over each time.
        stopScan()
        found.clear()
        names.clear()
        // With no scanner, scanning stays false, so stopScan skips a scanner that never started.
        adapter.bluetoothLeScanner?.let {
            it.startScan(scanCallback)
            scanning = true
        }
    }

    private fun stopScan() {
        if (scanning) {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
        }
    }

    // One device name a line
    private fun loadList(uri: Uri) {
        // A Uri that yields no stream counts as an empty file.
        val lines = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readLines() } ?: emptyList()
        // Example: the lines " A ", "" and "B" give the names A and B.
        val devices = lines.map { it.trim() }.filter { it.isNotEmpty() }
        Helper.device_filter_list.clear()
        Helper.device_filter_list.addAll(devices)
        Helper.listFile = uri
        Toast.makeText(this, if (devices.isEmpty()) R.string.file_empty else R.string.selected_loaded, Toast.LENGTH_SHORT).show()
        startScan()
    }

    private fun saveList() {
        val uri = Helper.listFile
        if (uri == null) {
            Toast.makeText(this, "No list file has been selected", Toast.LENGTH_SHORT).show()
            return
        }
        // Mode "wt" truncates first, so names removed from the list leave the file; each name ends
        // with a newline.
        contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { out ->
            Helper.device_filter_list.forEach { out.write(it + "\n") }
        }
        Toast.makeText(this, R.string.uptated_list, Toast.LENGTH_SHORT).show()
    }
}
