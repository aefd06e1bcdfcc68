package ins.app.ins_nfc_ble.ble

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ins.app.ins_nfc_ble.R

/**
 * Control screen for one BLE device. It is identified by the address, name and type passed in the
 * intent. Every command button does nothing unless connected.
 */
class TracerCellActivity : AppCompatActivity() {

    private var bluetoothService: BluetoothLeService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tracer_cell_layout)
        // getStringExtra returns null when the extra is absent, and Kotlin's toString() on null
        // gives the text "null". These fields therefore never hold null, but may hold that literal
        // word.
        deviceAddress = this.intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS).toString()
        deviceName = this.intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME).toString()
        deviceType = this.intent.getStringExtra(SelectDeviceActivity.EXTRA_TYPE).toString()

        //DefaultTab Binding
        //Read
        val btn_read_generic = findViewById<Button>(R.id.ReadGeneric)
        btn_read_generic.setOnClickListener {
            if(connected) {
                showReadParam(true)
            }
        }
        val btn_read_clover = findViewById<Button>(R.id.ReadClover)
        btn_read_clover.setOnClickListener {
            if(connected) {
               showReadParam(false)
            }
        }
        //Write
        val btn_write_generic = findViewById<Button>(R.id.WriteGeneric)
        btn_write_generic.setOnClickListener {
            if(connected) {
                showWriteParam(true)
            }
        }
        val btn_write_clover = findViewById<Button>(R.id.WriteClover)
        btn_write_clover.setOnClickListener {
            if(connected) {
               showWriteParam(false)
            }
        }
        val btn_force_localization = findViewById<Button>(R.id.forceLocalizationEvent)
        btn_force_localization.setOnClickListener {
            if(connected) {
                Helper.writeCMD("3F", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 3F",
                    deviceName,
                    deviceType
                )
                // The forced command is recorded after it is sent, for later use through
                // Helper.cmd_force.
                Helper.cmd_force = "3F"
            }
        }
        val btn_force_very_long = findViewById<Button>(R.id.forceVeryLong)
        btn_force_very_long.setOnClickListener {
            if(connected) {
                Helper.writeCMD("0109030077FF0101", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 0109030077FF0101",
                    deviceName,
                    deviceType
                )
                Helper.cmd_force = "0109030077FF0101"
            }
        }
        val btn_force_keep = findViewById<Button>(R.id.forceKeepAlive)
        btn_force_keep.setOnClickListener {
            if(connected) {
                Helper.writeCMD("010903006FFF0101", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 010903006FFF0101",
                    deviceName,
                    deviceType
                )
                Helper.cmd_force = "010903006FFF0101"
            }
        }
        val btn_connect = findViewById<Button>(R.id.controlConnectDefault)
        btn_connect.setOnClickListener {
            // This runs only when not connected, so repeated taps do not bind the service again.
            // The loading dialog and the pending state are shown before binding, because the
            // connection result arrives later through serviceConnection.
            if(!connected) {
                loadingDialog.show(supportFragmentManager, "loading_dialog")
                updateConnectionState(R.string.pending)
                val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
                // BIND_AUTO_CREATE starts BluetoothLeService if it is not already running.
                bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)
            }
        }
        val btn_version = findViewById<Button>(R.id.controlVersionDefault)
        btn_version.setOnClickListener {
            if(connected) {
                Helper.writeCMD("01", this.applicationContext)
                Helper.log(
                    this.applicationContext,
                    "CMD send : 01",
                    deviceName,
                    deviceType
                )
            }
        }
        val add_black = findViewById<Button>(R.id.add_black_default)
        add_black.setOnClickListener {
            if(Helper.isListed()) {
                // Adding is allowed only when a list file is loaded (Helper.isListed). It is also
                // allowed while disconnected, unlike the other actions.
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true
                    Helper.log(
                        this.applicationContext,
                        "Device added to the list",
                        deviceName,
                        deviceType
                    )
                    Toast.makeText(
                        this.applicationContext,
                        "Device added to the list",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this.applicationContext,
                        "Device already added to the list",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    this.applicationContext,
                    "No list file has been selected",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        val send_user_frame = findViewById<Button>(R.id.send_user_frame)
        send_user_frame.setOnClickListener {
            if(connected) {
                val dialogViewVersion = layoutInflater.inflate(R.layout.send_user_frame, null)
                val cmd: TextView = dialogViewVersion.findViewById<TextView>(R.id.cmd)
                var dial = AlertDialog.Builder(this)
                    .setTitle("Send a personalised CMD")
                    .setView(dialogViewVersion)
                    .setPositiveButton("Send") { _, _ ->
                        Helper.cmd_write = "user"
                        Helper.writeCMD(cmd.text.toString(), this.applicationContext)
                        Helper.log(
                            this.applicationContext,
                            "CMD send : " + cmd.text,
                            deviceName,
                            deviceType
                        )
                    }
                    .setNegativeButton("Cancel", null)
                    .create()
                // create() has built the window by this point, so the background is set before
                // show().
                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
            }
        }

        val btn_black = findViewById<Button>(R.id.controlBlackDefault)
        btn_black.setOnClickListener {
            if(connected) {
                // Helper.addBlackList stops the same device name from being added twice. It is
                // shared through Helper, so it also covers the add button on the default tab.
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true

                    Helper.log(
                        this.applicationContext,
                        "Device added to black list | Disconnecting",
                        deviceName,
                        deviceType
                    )
                }
                // The device is disconnected whether or not it was just added, because the name
                // may already be on the list.
                bluetoothService!!.close()
            }else {
                Toast.makeText(this.applicationContext, "Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }
        val disconnect = findViewById<Button>(R.id.controlDisconnectDefault)
        disconnect.setOnClickListener {
            if(connected) {
                Helper.log(
                    this.applicationContext,
                    disconnectTxt,
                    deviceName,
                    deviceType
                )
                bluetoothService!!.close()
            }else {
                Toast.makeText(this.applicationContext, "Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }

        // This is read once, when the screen is created. If Helper.isblackList changes later, the
        // buttons keep their old layout until the activity is recreated. disconnectTxt is also set
        // here and is what the disconnect button logs.
        if(Helper.isblackList){
            btn_black.visibility = View.VISIBLE
            disconnect.text = getString(R.string.not_add_to_black_list)
            disconnectTxt = "Device not added to black list | Disconnecting"
        } else {
            btn_black.visibility = View.GONE
            disconnect.text = getString(R.string.disconnect)
            disconnectTxt = "Disconnecting"
        }
    }

    private fun showReadParam(generic: Boolean): Unit {
        val dialogView = layoutInflater.inflate(R.layout.read_param, null)
        val spinner = dialogView.findViewById<Spinner>(R.id.read_param_choice)
        // The generic flag chooses both the options shown and, through readParam, how the chosen
        // item is read.
        val options_R = when(generic){
            true -> param_list.generic_param
            false -> param_list.clover_param
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options_R)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        val dial =  AlertDialog.Builder(this)
            .setTitle("Select your options")
            .setView(dialogView)
            .setPositiveButton("OK") { _, _ ->
                readParam(spinner, generic)
            }
            .setNegativeButton("Cancel", null)
            .create()
        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dial.show()
    }
}
