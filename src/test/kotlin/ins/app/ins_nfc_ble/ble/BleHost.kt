/*
 * Sets up the phone a BLE test runs on and gives tests shared steps: answering the permission
 * dialog, building device intents, opening and closing screens, idling the main looper and reading
 * a view's text. blePhone must run first in each test, since it resets Helper's global state and
 * binds the service the screens use.
 */
package ins.app.ins_nfc_ble.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView

import ins.app.ins_nfc_ble.stubs.StandInSquiddy
import ins.app.ins_nfc_ble.stubs.StandInTracerCell
import ins.app.ins_nfc_ble.stubs.StandInTracker

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Set anew by each blePhone call, so a test sees only the trackers of its own setup.
 */
lateinit var squiddy: StandInSquiddy
lateinit var tracerCell: StandInTracerCell

/**
 * The phone's part: Bluetooth on and, unless the test has a screen ask, allowed as the user
 * allowed it at the select screen; BluetoothLeService bound as Android binds it, the two
 * stand-in trackers in range. The screens' shared state starts as at a fresh start.
 */
fun blePhone(allowed: Boolean = true): Context {
    val app = RuntimeEnvironment.getApplication()
    if (allowed) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    val service = Robolectric.setupService(BluetoothLeService::class.java)
    // Binding to BluetoothLeService then hands back this one service's binder, so every screen
    // shares the same instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, BluetoothLeService::class.java), service.onBind(Intent(app, BluetoothLeService::class.java)))
    squiddy = StandInSquiddy("SQUIDDY-0001", "C0:FF:EE:00:00:01")
    tracerCell = StandInTracerCell("TRACER-0002", "C0:FF:EE:00:00:02")
    StandInTracker.bringIntoRange(app, squiddy, tracerCell)
    // Helper is an object that lives across tests, so its fields are put back by hand.
    Helper.device_filter_list.clear()
    Helper.listFile = null
    Helper.isblackList = false
    Helper.addBlackList = false
    Helper.cmd_write = ""
    Helper.cmd_force = ""
    return app
}

// The phone's permission dialog: the user allows all that the screen asked, which is returned
@Suppress("DEPRECATION")
fun allowAsked(screen: Activity): List<String> {
    val asked = shadowOf(screen).lastRequestedPermission
    shadowOf(screen.application).grantPermissions(*asked.requestedPermissions)
    // This reaches the screen's registerForActivityResult launcher, which then starts the scan.
    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    // Runs the main-looper work the grant set off, such as delivering scan results.
    idle()
    return asked.requestedPermissions.toList()
}

// The intent SelectDeviceActivity starts for a device
fun deviceIntent(screen: Class<*>, address: String, name: String, type: String): Intent =
    Intent(RuntimeEnvironment.getApplication(), screen)
        .putExtra(SelectDeviceActivity.EXTRA_ADDRESS, address)
        .putExtra(SelectDeviceActivity.EXTRA_NAME, name)
        .putExtra(SelectDeviceActivity.EXTRA_TYPE, type)

// Screens opened by a test; closed at its end, so their receivers are gone
private val opened = ArrayList<ActivityController<*>>()

/**
 * setup runs the screen through create, start and resume, so its onResume scan has started when
 * this returns.
 */
fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(screen, intent).setup().also { opened.add(it) }.get()

fun closeScreens() {
    // Closing runs onPause and onDestroy, which stop scans and unregister receivers before the
    // next test.
    opened.forEach { it.close() }
    opened.clear()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
