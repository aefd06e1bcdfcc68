/*
 * Runs a BLE control screen for one device, whose address, name and type arrive as intent extras.
 * The connect button shows a loading dialog and binds BluetoothLeService. Once bound, the service
 * is initialized and asked to connect to the stored address. Progress comes back as local
 * broadcasts, received only between onResume and onPause. These set the file-level connected flag,
 * dismiss the dialog, fill the two text views and finish the activity on disconnect. Command and
 * disconnect buttons act only while connected, and the flag and device fields live at file level,
 * so they outlive a single activity instance.
 */
package ins.app.ins_nfc_ble.ble

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ins.app.ins_nfc_ble.R

/**
 * File-level state read and written by SquiddyActivity; it persists between activity instances.
 * Private to this file, so it is separate from TracerCellActivity's state.
 */
private var connected = false

/**
 * Name and type are attached to every Helper.log call made from this screen.
 */
private var deviceName = ""
private var deviceType = ""

/**
 * Chosen in onCreate from Helper.isblackList and logged by the disconnect button, so its log line
 * matches the mode shown on screen.
 */
private var disconnectTxt = ""

/**
 * Passed to connect both from onServiceConnected and from onResume.
 */
private var deviceAddress = ""

/**
 * One dialog instance is created when the file's state is first initialized and reused by every
 * activity instance. The connect button shows it, and a disconnect or services-discovered
 * broadcast dismisses it.
 */
private val loadingDialog = showLoading()

class SquiddyActivity : AppCompatActivity() {
    // Non-null only between onServiceConnected and onServiceDisconnected; onDestroy checks it to
    // decide whether to unbind.
    private var bluetoothService: BluetoothLeService? = null

    /**
     * Service connected to BLE module
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The binder is cast to BluetoothLeService.LocalBinder to reach the service object
            // directly; a binder of any other type would throw ClassCastException here.
            bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
            bluetoothService?.let { bluetooth ->
                if (!bluetooth.initialize()) {
                    Toast.makeText(applicationContext, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
                Toast.makeText(applicationContext,"perform device connection",Toast.LENGTH_SHORT).show()
                // Attempt connection with Device address
                bluetooth.connect(deviceAddress)
            }
        }

        // Android calls this when the bound service is lost, not after unbindService, so clearing
        // the reference keeps onDestroy from unbinding a dead connection.
        override fun onServiceDisconnected(componentName: ComponentName) {
            bluetoothService = null
        }
    }


    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each action string here must also be added in makeGattUpdateIntentFilter, or the
            // broadcast never reaches this receiver.
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    // A GATT connection alone is only logged; connected becomes true only once
                    // services are discovered, so command buttons stay inactive until then.
                    Helper.log(applicationContext, "Connection state : Connected", deviceName, deviceType)
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    // Resetting the flag keeps a later instance from rebinding in onCreate, and
                    // the activity then closes.
                    connected = false
                    loadingDialog.dismiss()
                    Toast.makeText(applicationContext,"Disconnected",Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.disconnected)
                    Helper.log(applicationContext, "Connection state : Disconnected", deviceName, deviceType)
                    finish()
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    connected = true
                    updateConnectionState(R.string.connected)
                    loadingDialog.dismiss()

                    Toast.makeText(applicationContext,"Connected",Toast.LENGTH_SHORT).show()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // If the broadcast carries no EXTRA_DATA string, only the toast appears and
                    // nothing is logged or displayed.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Toast.makeText(applicationContext,"ANSWER RECEIVED",Toast.LENGTH_SHORT).show()
                    reponse?.let {
                        Helper.log(applicationContext, "Answer received: $reponse", deviceName, deviceType)
                        // Show the received answer
                        updateConnectionState(reponse)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.squiddy_layout)

        // Extras are read on every onCreate and overwrite the file-level values left by an earlier
        // instance.
        deviceAddress = intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS).toString()
        deviceName = intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME).toString()
        deviceType = intent.getStringExtra(SelectDeviceActivity.EXTRA_TYPE).toString()

        // A new instance (re-created, or opened again) while connected binds the service again
        if (connected) {
            // No loading dialog is shown on this path; the new binding reaches onServiceConnected,
            // which calls connect with the address again.
            bindService(Intent(this, BluetoothLeService::class.java), serviceConnection, BIND_AUTO_CREATE)
        }

        val btn_connect = findViewById<Button>(R.id.controlConnectSquiddy)
        btn_connect.setOnClickListener {
            if (!connected) {
                // The dialog stays up until a disconnect or services-discovered broadcast
                // dismisses it.
                loadingDialog.show(supportFragmentManager,"loading_dialog")
                updateConnectionState(R.string.pending)
                // bind the service, initialize variables and pass the device address
                Intent(this, BluetoothLeService::class.java).also { gattServiceIntent ->
                    bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)
                }
            }
        }
        val btn_version = findViewById<Button>(R.id.controlVersionSquiddy)
        btn_version.setOnClickListener {
            if (connected) {
                // Commands are written only after services are discovered; the same literal is
                // passed to Helper.writeCMD and recorded in the log.
                Helper.writeCMD("01", applicationContext)
                Helper.log(applicationContext, "CMD send : 01", deviceName, deviceType)
            }
        }

        val btn_lock = findViewById<Button>(R.id.controlLockSquiddy)
        btn_lock.setOnClickListener {
            if (connected) {
                Helper.writeCMD("020000000000050001420A0A00", applicationContext)
                Helper.log(applicationContext, "CMD send : 020000000000050001420A0A00", deviceName, deviceType)
            }
        }


        val add_black = findViewById<Button>(R.id.add_black_squiddy)
        add_black.setOnClickListener {
            // Works only once Helper.isListed() is true; Helper.addBlackList is shared with the
            // black list button, so the name is added at most once, whichever button is pressed
            // first.
            if (Helper.isListed()) {
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true

                    Helper.log(applicationContext, "Device added to the list", deviceName, deviceType)
                    Toast.makeText(
                        applicationContext,
                        "Device added to the list",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Device already added to the list",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    applicationContext, "No list file has been selected", Toast.LENGTH_SHORT
                ).show()
            }
        }

        val btn_black = findViewById<Button>(R.id.controlBlackSquiddy)
        btn_black.setOnClickListener {

            // While connected, the name is added if it is not already listed, and the service is
            // then closed in either case.
            if (connected) {
                // Disconnecting
                // Add to black list only once
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true

                    Helper.log(
                        applicationContext,
                        "Device added to black list | Disconnecting",
                        deviceName,
                        deviceType
                    )

                }
                bluetoothService!!.close()
            } else {
                // Not Connected
                // Inform the user that he can go ahead
                Toast.makeText(
                    applicationContext,
                    "Press Back Button to close this window",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Unlike the black list button, this one closes the connection without touching the filter
        // list and logs disconnectTxt.
        val disconnect = findViewById<Button>(R.id.controlDisconnectSquiddy)
        disconnect.setOnClickListener {
            if (connected) {
                // Disconnecting
                Helper.log(applicationContext, disconnectTxt, deviceName, deviceType)
                bluetoothService!!.close()
            } else {
                // Not Connected
                // Inform the user that he can go ahead
                Toast.makeText(
                    applicationContext,
                    "Press Back Button to close this window",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }


        // In black list mode, show the black list button
        // and let the disconnect button disconnect without adding to the black list
        if (Helper.isblackList) {
            // In black list mode both buttons disconnect: one adds the device to the list, and the
            // other, relabelled, leaves it out.
            btn_black.visibility = View.VISIBLE

            disconnect.text = getString(R.string.not_add_to_black_list)
            disconnectTxt =  "Device not added to black list | Disconnecting"
        } else {
            btn_black.visibility = View.GONE
            disconnect.text = getString(R.string.disconnect)
            disconnectTxt = "Disconnecting"
        }


    }

    // The Int overload takes a string resource id and sets the connection-state view; the String
    // overload below sets the answer view, so device answers never overwrite the state text.
    fun updateConnectionState(string: Int) {
        val txt = findViewById<TextView>(R.id.connectionStateSquiddy)
        txt.setText(string)
    }

    fun updateConnectionState(string: String) {
        val txt = findViewById<TextView>(R.id.answerSquiddy)
        txt.text = string
    }

    // Registering here and unregistering in onPause means broadcasts sent while the activity is in
    // the background are not received.
    override fun onResume() {
        super.onResume()

        // When activity gets resumed, register the receiver for GATT updates
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // If the service is still bound from before the pause, connect is requested again with the
        // stored address; on a first resume the reference is still null and nothing happens.
        bluetoothService?.let { bluetooth ->
            // Attempt connection with Device address
            bluetooth.connect(deviceAddress)
        }
    }

    /**
     * Full screen
     */
    fun initFullScreen() {
        // API 30 and above hide both system bars through WindowInsetsController, and they return
        // briefly on swipe; older versions use the immersive sticky visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController = window.insetsController
            if (windowInsetsController != null) {
                windowInsetsController.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars());
                windowInsetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
            }
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding happens only when a service reference exists, which is set in
        // onServiceConnected and cleared in onServiceDisconnected.
        if (bluetoothService != null) unbindService(serviceConnection)
    }

    /**
     * Stop receiving GATT updates while the activity is paused
     */
    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so the receiver is registered only while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
    }

    private fun makeGattUpdateIntentFilter(): IntentFilter {
        // These actions match the branches in gattUpdateReceiver.onReceive, which ignores any
        // other action.
        return IntentFilter().apply {
            addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            addAction("com.example.bluetooth.le.EXTRA_DATA")
        }
    }
}
