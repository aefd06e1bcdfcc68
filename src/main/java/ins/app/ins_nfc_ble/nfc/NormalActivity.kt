/*
 * Drives a padlock over NFC-V from a screen of command buttons. A button stores a hex command in
 * pendingCMD and sets ready, and the command is delivered by the next tag event or by a connection
 * that is already open. onResume turns on foreground dispatch so that tags arrive in onNewIntent.
 * onNewIntent reads the tag's serial and mode byte, then either starts a polling thread that waits
 * for ready or, if a command was already queued before the tap, sends it at once. Sending goes
 * through simple for plain frames or crypt for OFB-encrypted frames, and both read the reply in
 * main-looper callbacks delayed by 50 ms and 2 s. ready, pendingCMD, mode, first_response and
 * new_response are shared between the UI thread, the polling thread and those callbacks, and every
 * path that ends or fails clears ready and hides the loading view.
 */
package ins.app.ins_nfc_ble.nfc

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import ins.app.ins_nfc_ble.MainApp
import ins.app.ins_nfc_ble.R

import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Works only while in the foreground, because tags reach it only through the foreground dispatch
 * set up in onResume. Every way out through the menu or the back key starts another activity and
 * finishes this one.
 */
class NormalActivity : AppCompatActivity() {

    /**
     * Fetched once in onCreate. onResume and onPause fetch their own local adapter instead of
     * using this field.
     */
    private lateinit var nfcAdapter: NfcAdapter
    /**
     * display_main, progressBar and cancel are the three views that showLoading swaps: the button
     * panel on one side, the loading panel with its Cancel button on the other.
     */
    private lateinit var display_main: LinearLayout
    private lateinit var progressBar: LinearLayout
    private lateinit var cancel: Button

    @Volatile var ready = false
    /**
     * Polling thread for the current tag. It holds nfcV and exits when tagActive drops or the tag
     * disconnects.
     */
    private var nfcThread: Thread? = null
    /**
     * Becomes true only when onNewIntent itself opened the connection. The polling loop runs while
     * it stays true, and the lost-connection handlers set it back to false.
     */
    private var tagActive = false
    @Volatile var pendingCMD = ""
    /**
     * first_response and new_response hold the two latest reply bodies. The re-read loops in
     * simple and crypt continue only while the two are equal.
     */
    var first_response = ""
    var new_response = ""
    /**
     * Either SIMPLE_MODE or ENCRYPTION_MODE, taken from bit 0x02 of the mode byte the tag returns.
     * It selects whether simple or crypt handles the send.
     */
    private var mode = 0
    private val SIMPLE_MODE = Helper_val.SIMPLE_MODE
    private val ENCRYPTION_MODE = Helper_val.ENCRYPTION_MODE
    /**
     * Every command path checks this flag. When it is false, the request is refused with a toast
     * and showLoading keeps the button panel visible.
     */
    private var allow = true
    /**
     * Reply text as shown to the user. It grows across re-reads and is passed to Helper_val.log.
     */
    var payload = ""
    /**
     * Copy of pendingCMD kept for logging. Unlike pendingCMD it is never cleared after a send, so
     * the log calls inside the delayed callbacks still see the command.
     */
    private var cmd_payload = ""
    /**
     * Eight hex characters (four bytes) of the tag's serial, read in onNewIntent and passed to
     * every log call.
     */
    var sn = ""
    /**
     * key and iv feed Helper_val.encryptOFB and decryptOFB in crypt, for both the outgoing frames
     * and the replies.
     */
    var key = Helper_val.key
    val iv = Helper_val.iv

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu_nfc, menu)
        return true
    }

    /**
     * Simple is the current screen, so selecting it only consumes the event. Screen changes start
     * the target activity and finish this one, while the two log actions keep this screen open.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.Simple -> true
            R.id.Supervisor -> {
                val intent = Intent(this, SupervisorActivity::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.LogsView -> {
                val intent = Intent(this, Logs::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.LogsShare -> {
                val logManager = LogManager(this)
                logManager.shareLogFile()
                true
            }
            R.id.LogsDownload -> {
                val logManager = LogManager(this)
                logManager.saveLogFileToDownloads()
                true
            }
            R.id.MainMenu -> {
                val intent = Intent(this, MainApp::class.java)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Binds the views and wires every command button to the same pattern: store a fixed hex
     * command in pendingCMD and cmd_payload, set ready, and show the loading panel. No NFC I/O
     * happens here; the command waits for the next tag event or for the polling thread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("DEBUG", "onCreate")
        setContentView(R.layout.activity_normal)

        val toolbar: Toolbar = findViewById(R.id.toolbarSimple)
        setSupportActionBar(toolbar)
        toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.ineo_dark_blue))
        toolbar.overflowIcon?.setTint(ContextCompat.getColor(this, R.color.ineo_dark_blue))

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        display_main = findViewById(R.id.main_displaySimple)
        progressBar = findViewById(R.id.loadingSimple)
        cancel = findViewById(R.id.CancelSimple)

        val btnLock: Button = findViewById(R.id.LockSimple)
        btnLock.setOnClickListener {
            if (allow) {
                // 26 hex characters make 13 bytes, so the length byte sent in simple mode is 13 -
                // 1 = 12, written "0c".
                pendingCMD = "34FF1234EEEEEEEE41FFFFFFFF"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                // Refusal path. ready and pendingCMD are cleared so that no later tag event sends
                // anything.
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnUnlock: Button = findViewById(R.id.UnlockSimple)
        btnUnlock.setOnClickListener {
            if (allow) {
                // 30 hex characters make 15 bytes, so the simple-mode length byte becomes 14,
                // written "0e".
                pendingCMD = "35FF1234EEEEEEEE40FFFFFFFF0000"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnVersion: Button = findViewById(R.id.Version)
        btnVersion.setOnClickListener {
            if (allow) {
                // A single byte, so the length byte computes as 1 - 1 = 0 and is padded to "00".
                pendingCMD = "01"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnSeal: Button = findViewById(R.id.Seal_ID)
        btnSeal.setOnClickListener {
            if (allow) {
                // Four bytes, so the length byte in simple mode is "03".
                pendingCMD = "03019608"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnNewSeal: Button = findViewById(R.id.New_Seal_ID)
        btnNewSeal.setOnClickListener {
            if (allow) {
                // Three bytes, so the length byte in simple mode is "02".
                pendingCMD = "371234"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnRUN: Button = findViewById(R.id.RUN)
        btnRUN.setOnClickListener {
            if (allow) {
                // RUN and STANDBY are both six bytes and differ only in the last byte, so both
                // give the length byte "05".
                pendingCMD = "0401020200B2"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnSTANDBY: Button = findViewById(R.id.STANDBY)
        btnSTANDBY.setOnClickListener {
            if (allow) {
                pendingCMD = "0401020200B3"
                cmd_payload = pendingCMD
                ready = true
                showLoading(true)
            } else {
                Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        // Cancel only drops the queued command. A polling thread that is already running keeps
        // polling and sends nothing until another button sets ready.
        cancel.setOnClickListener {
            ready = false
            pendingCMD = ""
            showLoading(false)
        }

        // Block navigation - TIRAMISU and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On TIRAMISU and above, back is routed to this callback, which opens MainApp instead
            // of only closing this screen.
            onBackPressedDispatcher.addCallback(this) { back() }
        }
    }

    /**
     * When allow is false the button panel is forced visible whatever isLoading says, so a refused
     * request never leaves the spinner up. The method touches views, so callers that are off the
     * main thread wrap it in runOnUiThread.
     */
    fun showLoading(isLoading: Boolean) {
        if (allow) {
            display_main.visibility = if (isLoading) View.GONE else View.VISIBLE
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            cancel.visibility = if (isLoading) View.VISIBLE else View.GONE
        } else {
            display_main.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            cancel.visibility = View.GONE
        }
    }

    /**
     * Two branches, chosen by ready on entry. With no command queued, the tag is identified and a
     * polling thread keeps the connection open and sends the command once a button is pressed.
     * With a command already queued, the tag is identified, the command is sent straight away and
     * the connection is closed. The first branch only ever sets ready to false, so at most one
     * branch runs per tap.
     */
    override fun onNewIntent(intent: Intent) {
        if (!ready) {
            super.onNewIntent(intent)

            if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
                // The class-typed getParcelableExtra exists from TIRAMISU on; older versions use
                // the untyped overload.
                val tag: Tag? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
                } else {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                }
                // NfcV.get returns null when the tag does not support NfcV, and the tap is then
                // ignored.
                val nfcV = NfcV.get(tag)

                if (nfcV != null) {
                    try {
                        // tagActive is set only when this code opened the connection, and that is
                        // the condition the polling thread starts from.
                        if (!nfcV.isConnected) {
                            nfcV.connect()
                            tagActive = true
                        }

                        if (nfcV.isConnected) {
                            val cmd = Helper.hexStringToByteArray("02AD020D")
                            val response = nfcV.transceive(cmd)
                            val hexResponse = Helper.byteArrayToHexString(response)

                            // Handling goes on only when the fourth hex character of the reply,
                            // the low nibble of its second byte, is '3'. Any other value ends the
                            // handling of this tap.
                            if (hexResponse.substring(3, 4) == "3") {
                                // SN
                                val cmd1 = Helper.hexStringToByteArray("02AB02")
                                val response1 = nfcV.transceive(cmd1)
                                Log.d("LOG", "MSG available : ${Helper.byteArrayToHexString(cmd1)}")
                                Log.d("LOG", "MSG size : ${Helper.byteArrayToHexString(response1)}")
                                // Hex characters 2..4 are the second byte of the reply. That byte
                                // is reused unchanged as the last byte of the read request on the
                                // next line.
                                val total_char = Helper.byteArrayToHexString(response1).substring(2, 4)

                                val cmd2 = Helper.hexStringToByteArray("02AC0200$total_char")
                                val response2 = nfcV.transceive(cmd2)
                                Log.d("LOG", "Read MSG available : ${Helper.byteArrayToHexString(cmd2)}")
                                Log.d("LOG", "MSG : ${Helper.byteArrayToHexString(response2)}")
                                // The SN and the mode byte need a reply of at least 7 bytes (14
                                // hex characters). A shorter reply falls back to simple mode and
                                // leaves the SN label unchanged.
                                if (Helper.byteArrayToHexString(response2).length >= 14) {
                                    val txt_sn = findViewById<TextView>(R.id.SNSimple)
                                    // Characters 4..12 are bytes 2 to 5. They are shown on screen
                                    // and kept in sn.
                                    txt_sn.text = "Padlock SN : ${Helper.byteArrayToHexString(response2).substring(4, 12)}"
                                    sn = Helper.byteArrayToHexString(response2).substring(4, 12)

                                    val info_mode = Helper.byteArrayToHexString(response2).substring(12, 14)
                                    // Mode byte example: "03" gives 3 and 2 = 2, so the mode is
                                    // encrypted; "01" gives 1 and 2 = 0, so the mode is simple.
                                    val isEncrypted = (info_mode.toInt(16) and 2) != 0
                                    val txt_mode = findViewById<TextView>(R.id.ModeSimple)
                                    if (isEncrypted) {
                                        txt_mode.text = "Mode : Encrypted"
                                        mode = ENCRYPTION_MODE
                                    } else {
                                        txt_mode.text = "Mode : Simple"
                                        mode = SIMPLE_MODE
                                    }
                                } else {
                                    val txt_mode = findViewById<TextView>(R.id.ModeSimple)
                                    txt_mode.text = "Mode : Simple"
                                    mode = SIMPLE_MODE
                                }

                                if (allow) {
                                    // Runs off the main thread, so onNewIntent can return while
                                    // the tag stays connected. Every 200 ms it exchanges the same
                                    // request with the tag, and a removed tag shows up as an
                                    // IOException. When ready is set, it sends pendingCMD once.
                                    nfcThread = Thread {
                                        while (tagActive && nfcV.isConnected) {
                                            try {
                                                val cmd3 = Helper.hexStringToByteArray("02AD020D")
                                                val response3 = nfcV.transceive(cmd3)

                                                if (ready) {
                                                    try {
                                                        // The connection can be closed by earlier send
                                                        // paths, so it is reopened before use.
                                                        if (!nfcV.isConnected) {
                                                            nfcV.connect()
                                                        }

                                                        if (nfcV.isConnected) {
                                                            if (mode == SIMPLE_MODE) {
                                                                // The length byte is the command's byte count minus
                                                                // one, in lowercase hex padded to two characters.
                                                                // For example, "03019608" has 4 bytes, which gives
                                                                // "03" and a frame that starts "02AA0203" followed
                                                                // by the command.
                                                                val size = (pendingCMD.length / 2 - 1).toString(16)
                                                                val Hexsize = if (size.length < 2) "0$size" else size
                                                                val cmd2 = Helper.hexStringToByteArray("02AA02$Hexsize$pendingCMD")
                                                                val response2 = nfcV.transceive(cmd2)

                                                                Log.d("LOG", "Send CMD : ${Helper.byteArrayToHexString(cmd2)}")

                                                                // simple posts its reads to the main looper and
                                                                // clears ready before it returns, so the next pass
                                                                // of this loop does not send the command again.
                                                                simple(nfcV)
                                                            } else if (mode == ENCRYPTION_MODE) {
                                                                // crypt sends its first request synchronously on
                                                                // this thread, so an IOException from it is caught
                                                                // by the handlers below.
                                                                crypt(nfcV)
                                                            }
                                                        }
                                                    } catch (e: TagLostException) {
                                                        // A failed send only drops the command. The loop
                                                        // condition then decides whether polling continues.
                                                        ready = false
                                                        pendingCMD = ""
                                                        runOnUiThread { showLoading(false) }
                                                    } catch (e: IOException) {
                                                        ready = false
                                                        pendingCMD = ""
                                                        runOnUiThread { showLoading(false) }
                                                    } catch (e: InvocationTargetException) {
                                                        ready = false
                                                        pendingCMD = ""
                                                        runOnUiThread { showLoading(false) }
                                                    }
                                                }
                                                // Poll interval. An interrupt during this sleep ends
                                                // the loop through the InterruptedException handler.
                                                Thread.sleep(200)
                                            } catch (e: IOException) {
                                                // The status exchange failed, so the tag is treated
                                                // as gone. The SN and mode labels go back to their
                                                // resource texts and tagActive is cleared. The break
                                                // below runs right away on this thread, while the UI
                                                // reset runs later on the main thread.
                                                runOnUiThread {
                                                    Toast.makeText(this, "Lost connection", Toast.LENGTH_SHORT).show()
                                                    val txt_sn = findViewById<TextView>(R.id.SNSimple)
                                                    txt_sn.text = getString(R.string.padlock_sn)
                                                    val txt_mode = findViewById<TextView>(R.id.ModeSimple)
                                                    txt_mode.text = getString(R.string.padlock_mode)
                                                    nfcThread?.interrupt()
                                                    tagActive = false
                                                }
                                                break
                                            } catch (e: InterruptedException) {
                                                runOnUiThread {
                                                    Toast.makeText(this, "Lost connection", Toast.LENGTH_SHORT).show()
                                                    val txt = findViewById<TextView>(R.id.SNSimple)
                                                    txt.text = getString(R.string.padlock_sn)
                                                    val txt_mode = findViewById<TextView>(R.id.ModeSimple)
                                                    txt_mode.text = getString(R.string.padlock_mode)
                                                    nfcThread?.interrupt()
                                                    tagActive = false
                                                }
                                                break
                                            }
                                        }
                                        // Reached after any exit from the loop, so the connection
                                        // is closed however polling ends.
                                        nfcV.close()
                                    }
                                    // A new thread is started for every tap that gets this far,
                                    // each one bound to the NfcV object of that tap.
                                    nfcThread?.start()
                                } else {
                                    Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                                    ready = false
                                    pendingCMD = ""
                                    showLoading(false)
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // A failure while connecting or in the first exchanges closes the tag and
                        // resets the queued command and the loading view.
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    }
                }
            }
        }

        // A command was queued before the tap: it is sent once, with no polling thread, and
        // tagActive is not touched.
        if (ready) {
            super.onNewIntent(intent)

            if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
                val tag: Tag? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
                } else {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                }
                val nfcV = NfcV.get(tag)

                if (nfcV != null) {
                    try {
                        if (!nfcV.isConnected) {
                            nfcV.connect()
                        }

                        if (nfcV.isConnected) {
                            val cmd = Helper.hexStringToByteArray("02AD020D")
                            val response = nfcV.transceive(cmd)
                            val hexResponse = Helper.byteArrayToHexString(response)

                            if (hexResponse.substring(3, 4) == "3") {
                                // SN
                                val cmd1 = Helper.hexStringToByteArray("02AB02")
                                val response1 = nfcV.transceive(cmd1)
                                val total_char = Helper.byteArrayToHexString(response1).substring(2, 4)

                                val cmd2 = Helper.hexStringToByteArray("02AC0200$total_char")
                                val response2 = nfcV.transceive(cmd2)

                                if (Helper.byteArrayToHexString(response2).length >= 14) {
                                    val txt_sn = findViewById<TextView>(R.id.SNSimple)
                                    txt_sn.text = "Padlock SN : ${Helper.byteArrayToHexString(response2).substring(4, 12)}"
                                    sn = Helper.byteArrayToHexString(response2).substring(4, 12)

                                    val info_mode = Helper.byteArrayToHexString(response2).substring(12, 14)
                                    val isEncrypted = (info_mode.toInt(16) and 2) != 0
                                    val txt_mode = findViewById<TextView>(R.id.ModeSimple)
                                    if (isEncrypted) {
                                        txt_mode.text = "Mode : Encrypted"
                                        mode = ENCRYPTION_MODE
                                    } else {
                                        txt_mode.text = "Mode : Simple"
                                        mode = SIMPLE_MODE
                                    }
                                } else {
                                    val txt_mode = findViewById<TextView>(R.id.ModeSimple)
                                    txt_mode.text = "Mode : Simple"
                                    mode = SIMPLE_MODE
                                }

                                // Same framing as in the polling thread: the byte count minus one
                                // is placed as the length byte ahead of pendingCMD.
                                if (mode == SIMPLE_MODE && allow) {
                                    // envoi Commande
                                    val size = (pendingCMD.length / 2 - 1).toString(16)
                                    val Hexsize = if (size.length < 2) "0$size" else size
                                    val cmd2 = Helper.hexStringToByteArray("02AA02$Hexsize$pendingCMD")
                                    val response2 = nfcV.transceive(cmd2)

                                    simple(nfcV)

                                } else if (mode == ENCRYPTION_MODE && allow) {
                                    crypt(nfcV)

                                } else if (!allow) {
                                    Toast.makeText(this, "You're not allowed to use this Padlock", Toast.LENGTH_SHORT).show()
                                    ready = false
                                    pendingCMD = ""
                                    showLoading(false)
                                }
                            }
                            // Closed right after simple or crypt return. Their delayed callbacks
                            // reconnect when they find the tag disconnected, so the reply is read
                            // only if the tag is still in the field.
                            nfcV.close()
                        }
                    } catch (e: TagLostException) {
                        // TagLostException extends IOException, so it has to be caught first to
                        // get its own handler. All three handlers reset the same way.
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    } catch (e: IOException) {
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    } catch (e: InvocationTargetException) {
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    }
                }
            }
        }
    }

    /**
     * Foreground dispatch must be enabled while the activity is resumed and disabled in onPause.
     * The PendingIntent targets this same activity with FLAG_ACTIVITY_SINGLE_TOP, so tag events
     * arrive through onNewIntent instead of a new instance. It is mutable because the system adds
     * the tag extras to it.
     */
    override fun onResume() {
        super.onResume()
        Log.d("DEBUG", "onResume")

        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE)

        // onNewIntent acts only on ACTION_TAG_DISCOVERED; intents that carry the other two actions
        // are passed over there.
        val intentFilters = arrayOf(
            IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED), IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        )

        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null)
    }

    /**
     * On R and above, both system bars are hidden through the insets controller, and a swipe shows
     * them for a moment. Older versions get the same effect from the deprecated visibility flags.
     */
    fun initFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Pairs with onResume: foreground dispatch has to be turned off before the activity leaves the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        Log.d("DEBUG", "onPause")

        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter.disableForegroundDispatch(this)
    }

    /**
     * Called by both back-handling paths.
     */
    fun back() {
        val intent = Intent(this, MainApp::class.java)
        startActivity(intent)
        finish()
    }

    // Block navigation - Navigate back - below TIRAMISU
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Below TIRAMISU, super finishes the activity and back() then opens MainApp. On TIRAMISU
        // and above, the AndroidX super hands the event to the callback registered in onCreate,
        // which already calls back(), so the version check keeps back() from running twice.
        super.onBackPressed()
        Log.d("DEBUG", "onRBackPressed")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            back()
        }
    }

    /**
     * Reads the plain reply after pendingCMD has been written. Two main-looper callbacks do the
     * work: at 50 ms the first reply is read and logged, and at 2 s a self-reposting runnable
     * re-reads while the reply stays the same. The method returns as soon as they are scheduled,
     * so the polling thread can call it.
     */
    fun simple(nfcV: NfcV) {
        // cmd, response and total_char are shared by both callbacks. The 2 s callback reuses
        // total_char from the 50 ms callback as its read length, which holds because both are
        // posted to the same looper and the shorter delay runs first.
        var cmd: ByteArray? = null
        var response: ByteArray? = null
        var total_char: String? = null

        // Utilisation d'un Handler pour le délai
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }

                if (nfcV.isConnected) {
                    // demande du nombre de caractères
                    val cmd1 = Helper.hexStringToByteArray("02AB02")
                    val response1 = nfcV.transceive(cmd1)

                    Log.d("LOG", "MSG available : ${Helper.byteArrayToHexString(cmd1)}")
                    Log.d("LOG", "MSG size : ${Helper.byteArrayToHexString(response1)}")

                    // Second byte of the size reply, reused as the length byte of the read.
                    total_char = Helper.byteArrayToHexString(response1).substring(2, 4)

                    cmd = Helper.hexStringToByteArray("02AC0200$total_char")
                    response = nfcV.transceive(cmd!!)

                    // Réponse du tag - affichage
                    Log.d("LOG", "Read MSG available : ${Helper.byteArrayToHexString(cmd!!)}")
                    Log.d("LOG", "MSG : ${Helper.byteArrayToHexString(response!!)}")

                    val txt = findViewById<TextView>(R.id.AnswerSimple)
                    // Drops the first byte of the reply (two hex characters) and keeps the rest. A
                    // 5-byte reply "00AABBCC00" is shown as "AABBCC00".
                    txt.text = "Réponse du tag : ${Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)}"

                    payload = Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)
                    // Logged with the encrypted flag set to false. The re-reads in the 2 s
                    // callback extend payload but do not log again.
                    Helper_val.log(applicationContext, sn, payload, cmd_payload, false)

                    // Both are set to the same body so that the loop condition first_response ==
                    // new_response holds on the first run.
                    first_response = Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)
                    new_response = first_response
                }
            } catch (e: IOException) {
                // Shows a toast only. The 2 s callback still runs and tries to reconnect.
                Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
            }
        }, 50)

        // Attendre réponse de fin du tag (code réponse à 00)
        Handler(Looper.getMainLooper()).postDelayed({
            if (!nfcV.isConnected) {
                try {
                    nfcV.connect()
                } catch (e: IOException) {
                    ready = false
                    pendingCMD = ""
                    Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                }
            }

            if (nfcV.isConnected) {
                // Caps the re-reads at 30 runs.
                var anti_stop = 0
                val handler = Handler(Looper.getMainLooper())
                val runnable = object : Runnable {
                    override fun run() {
                        // Répéter le code jusqu'à ce que la réponse soit différente de la réponse précédente
                        if (anti_stop < 30 && first_response == new_response) {
                            if (first_response.substring(first_response.length - 2, first_response.length) != "00") {
                                handler.post(this)

                                val cmd2 = Helper.hexStringToByteArray("02AC0200$total_char")
                                response = try {
                                    nfcV.transceive(cmd2)
                                } catch (e: IOException) {
                                    // The padlock is gone: no more re-reads
                                    handler.removeCallbacks(this)
                                    Toast.makeText(this@NormalActivity, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                                    return
                                }

                                // Réponse du tag - affichage
                                Log.d("LOG", "Read MSG available : ${Helper.byteArrayToHexString(cmd2)}")
                                Log.d("LOG", "MSG2 : ${Helper.byteArrayToHexString(response!!)}")

                                val txt1 = findViewById<TextView>(R.id.AnswerSimple)
                                // Appends each re-read body, with its first byte removed, to the
                                // displayed answer and to payload, separated by a space.
                                txt1.text = "${txt1.text} ${Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)}"

                                payload = "${payload} ${Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)}"

                                // Shifts the window: the previous latest body becomes the older
                                // one, and this read becomes the latest.
                                first_response = new_response
                                new_response = Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)
                                anti_stop++
                            }
                        }
                    }
                }

                // Démarrer la première exécution du Runnable
                if (anti_stop < 30 && first_response == new_response) {
                    // Same test as inside the runnable, so the loop starts only when the first
                    // reply does not already end in 00.
                    if (first_response.substring(first_response.length - 2, first_response.length) != "00") {
                        handler.post(runnable)
                    }
                }
            }
        }, 2000)

        // Cleared as soon as the callbacks are scheduled, before any of them run. This is what
        // keeps the polling thread from sending pendingCMD again on its next pass.
        ready = false
        pendingCMD = ""
        // Uses runOnUiThread because simple can be called from the polling thread.
        runOnUiThread { showLoading(false) }
    }

    /**
     * Sends pendingCMD in encrypted form. A fixed request with a CRC is encrypted with key and iv
     * and sent at once on the calling thread. After the connection closes, a 50 ms callback reads
     * and decrypts the reply to take an 8-hex-character ssid, then sends ssid + pendingCMD + CRC,
     * encrypted. Two further callbacks, at 50 ms and 2 s after that send, read and decrypt the
     * answer and re-read it while it stays the same.
     */
    fun crypt(nfcV: NfcV) {
        var cmd: ByteArray? = null
        var response: ByteArray? = null
        var data = ""
        var format = ""
        var decrypted: ByteArray? = null
        var ssid = ""
        var crcCMD = ""
        var preCMD = ""
        var encCMD: ByteArray? = null
        var sizeCMD = 0
        var hexsize = ""

        // Send SSID query
        var cmd_ssid = "0000000039"

        // Ajoute le CRC
        cmd_ssid += Helper.calculateCrcCcittXmodem(cmd_ssid)

        // cmdCRC is five request bytes plus the CRC. That makes seven bytes if the CRC is four hex
        // characters, which is what the fixed length byte 06 in getSSID assumes (7 - 1 = 6). The
        // ciphertext is cut to cmdCRC.size * 2 hex characters so the frame carries exactly as many
        // bytes as the plaintext. The connection is closed after this send, so the 50 ms callback
        // starts from a fresh connect.
        val cmdCRC = Helper.hexStringToByteArray(cmd_ssid)

        // Log de la commande GetSSID
        Log.d("LOG", "Read SSID : ${Helper.byteArrayToHexString(cmdCRC)}")

        // Chiffrement de la commande GetSSID
        var encrypted = Helper_val.encryptOFB(cmdCRC, key, iv)

        // Construction de la chaîne GetSSID complète
        val getSSID = "02AA0206${Helper.byteArrayToHexString(encrypted).substring(0, cmdCRC.size * 2)}"

        // Envoi de la commande GetSSID
        response = nfcV.transceive(Helper.hexStringToByteArray(getSSID))

        // Fermer la connexion temporairement
        nfcV.close()

        // Utilisation d'un Handler pour le délai de 50 ms
        Handler(Looper.getMainLooper()).postDelayed({
            // Any IOException in the SSID read or in the command send ends here with a toast. By
            // the time this runs, ready has already been cleared.
            try {
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }

                if (nfcV.isConnected) {
                    // Lecture de la réponse GetSSID
                    cmd = Helper.hexStringToByteArray("02AB02")
                    response = nfcV.transceive(cmd!!)

                    // Logs
                    Log.d("LOG", "MSG available : ${Helper.byteArrayToHexString(cmd)}")
                    Log.d("LOG", "MSG size : ${Helper.byteArrayToHexString(response)}")

                    // Second byte of the size reply, reused as the read length.
                    data = Helper.byteArrayToHexString(response).substring(2, 4)

                    cmd = Helper.hexStringToByteArray("02AC0200$data")
                    response = nfcV.transceive(cmd!!)

                    // Logs
                    Log.d("LOG", "Read MSG available : ${Helper.byteArrayToHexString(cmd)}")

                    // The first byte of the read reply is dropped before decrypting, the same
                    // trimming that simple applies.
                    format = Helper.byteArrayToHexString(response).substring(2, response!!.size * 2)

                    // Déchiffrement de la réponse
                    decrypted = Helper_val.decryptOFB(Helper.hexStringToByteArray(format), key, iv)
                    Log.d("LOG", "MSG : ${Helper.byteArrayToHexString(decrypted)}")

                    // Extraction du SSID (valeur par défaut si réponse trop courte)
                    if (Helper.byteArrayToHexString(decrypted).length >= 16) {
                        // ssid is decrypted hex characters 8..16, which are bytes 4 to 7. A reply
                        // under 8 bytes leaves it at "00000000".
                        ssid = Helper.byteArrayToHexString(decrypted).substring(8, 16)
                    } else {
                        ssid = "00000000"
                    }

                    // Construction de la commande chiffrée : SSID + commande + CRC
                    crcCMD = Helper.calculateCrcCcittXmodem(ssid + pendingCMD)
                    // The CRC covers ssid and pendingCMD together. Example with Lock: 4 ssid bytes
                    // + 13 command bytes + 2 CRC bytes = 19 bytes, so hexsize is 18 in hex,
                    // written "12". pendingCMD is still set here because crypt does not clear it.
                    preCMD = ssid + pendingCMD + crcCMD
                    encCMD = Helper.hexStringToByteArray(preCMD)
                    sizeCMD = preCMD.length / 2
                    hexsize = (sizeCMD - 1).toString(16)
                    if (hexsize.length < 2) {
                        hexsize = "0$hexsize"
                    }
                    // The ciphertext is trimmed to sizeCMD bytes, as in the SSID request. The log
                    // line below prints the plaintext frame, not the encrypted one.
                    encrypted = Helper_val.encryptOFB(encCMD!!, key, iv)
                    Log.d("LOG", "Send CMD : ${Helper.byteArrayToHexString(encCMD)}")

                    // Envoi de la commande chiffrée
                    cmd = Helper.hexStringToByteArray("02AA02$hexsize${Helper.byteArrayToHexString(encrypted).substring(0, sizeCMD * 2)}")
                    response = nfcV.transceive(cmd!!)

                    // Posted from inside the 50 ms callback, so it runs about 100 ms after crypt
                    // was called. The 2 s callback below is scheduled from the same point.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            if (!nfcV.isConnected) {
                                nfcV.connect()
                            }

                            if (nfcV.isConnected) {
                                // Demande du nombre de caractères disponibles
                                cmd = Helper.hexStringToByteArray("02AB02")
                                response = nfcV.transceive(cmd!!)

                                // Logs
                                Log.d("LOG", "MSG available : ${Helper.byteArrayToHexString(cmd)}")
                                Log.d("LOG", "MSG size : ${Helper.byteArrayToHexString(response)}")

                                // Ajout du premier résultat au total
                                data = Helper.byteArrayToHexString(response).substring(2, 4)

                                // Lecture du premier segment de données
                                cmd = Helper.hexStringToByteArray("02AC0200$data")
                                // data now holds the answer's read length, and the 2 s re-reads
                                // reuse this value.
                                response = nfcV.transceive(cmd!!)

                                // Logs
                                Log.d("LOG", "Read MSG available : ${Helper.byteArrayToHexString(cmd)}")

                                format = Helper.byteArrayToHexString(response).substring(2, response!!.size * 2)

                                // Déchiffrement de la réponse
                                decrypted = Helper_val.decryptOFB(Helper.hexStringToByteArray(format), key, iv)
                                format = Helper.byteArrayToHexString(decrypted)

                                // Logs
                                Log.d("LOG", "MSG : ${Helper.byteArrayToHexString(decrypted)}")

                                // Suppression des 4 octets de la commande avant la réponse
                                if (format.length > 8) {
                                    // Drops the first four decrypted bytes (8 hex characters); a
                                    // shorter result is kept whole.
                                    format = format.substring(8, format.length)
                                }

                                // Affichage du résultat du premier segment
                                val txt = findViewById<TextView>(R.id.AnswerSimple)
                                // dropLast(4) hides the last two bytes. A decrypted body
                                // "AABBCCDD0102E1F2" becomes "0102E1F2" after the cut and is shown
                                // as "0102".
                                txt.text = "Réponse du tag : ${format.dropLast(4)}"

                                payload = format.dropLast(4)
                                // Logged with the encrypted flag set to true. The re-read loop
                                // logs again after every read, with the growing payload.
                                Helper_val.log(applicationContext, sn, payload, cmd_payload, true)

                                // first_response keeps the body including its last two bytes, so
                                // the loop compares full bodies, not the displayed text.
                                first_response = format
                                new_response = first_response
                            }
                        } catch (e: IOException) {
                            Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                        }
                    }, 50)

                    // Attendre la réponse de fin du tag (code réponse à 00)
                    Handler(Looper.getMainLooper()).postDelayed({
                        // If reconnecting fails, the command state and the loading view are reset
                        // here, and the isConnected check below then skips the re-read loop.
                        if (!nfcV.isConnected) {
                            try {
                                nfcV.connect()
                            } catch (e: IOException) {
                                nfcV.close()
                                ready = false
                                pendingCMD = ""
                                showLoading(false)
                                Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                            }
                        }

                        if (nfcV.isConnected) {
                            var anti_stop = 0
                            val handler = Handler(Looper.getMainLooper())
                            val runnable = object : Runnable {
                                override fun run() {
                                    // Répéter le code jusqu'à ce que la réponse soit différente de la réponse précédente
                                    if (anti_stop < 30 && first_response == new_response) {
                                        handler.post(this)

                                        val cmd2 = Helper.hexStringToByteArray("02AC0200$data")
                                        response = try {
                                            nfcV.transceive(cmd2)
                                        } catch (e: IOException) {
                                            // The padlock is gone: no more re-reads
                                            handler.removeCallbacks(this)
                                            Toast.makeText(this@NormalActivity, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                                            return
                                        }

                                        // Réponse du tag - affichage
                                        Log.d("LOG", "Read MSG available : ${Helper.byteArrayToHexString(cmd2)}")
                                        Log.d("LOG", "MSG2 : ${Helper.byteArrayToHexString(response!!)}")

                                        // Concaténer les réponses pour afficher la réponse finale
                                        format = Helper.byteArrayToHexString(response!!).substring(2, response!!.size * 2)
                                        decrypted = Helper_val.decryptOFB(Helper.hexStringToByteArray(format), key, iv)
                                        format = Helper.byteArrayToHexString(decrypted!!)

                                        if (format.length > 8) {
                                            format = format.substring(8, format.length)
                                        }

                                        val txt1 = findViewById<TextView>(R.id.AnswerSimple)
                                        txt1.text = "${txt1.text} ${format.dropLast(4)}"

                                        payload = "${payload} ${format.dropLast(4)}"

                                        // Shifts the window in the same way as simple: the older
                                        // body takes the previous latest value, and this read
                                        // becomes the latest.
                                        first_response = new_response
                                        new_response = format
                                        anti_stop++

                                        Helper_val.log(applicationContext, sn, payload, cmd_payload, true)
                                    }
                                }
                            }

                            // Démarrer la première exécution du Runnable
                            if (anti_stop < 30 && first_response == new_response) {
                                // The loop starts only if the two bodies are equal at this point,
                                // which they are after a successful read at about 100 ms.
                                handler.post(runnable)
                            }
                        }
                    }, 2000)
                }
            } catch (e: IOException) {
                // Reached when the tag is gone during the SSID read or the command send; only a
                // toast is shown.
                Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
            }
        }, 50)

        // ready is cleared right after the first callback is posted, which keeps the polling
        // thread from calling crypt again. pendingCMD is left set because the 50 ms callback still
        // needs it to build the command.
        ready = false
        // Uses runOnUiThread because crypt can run on the polling thread.
        runOnUiThread { showLoading(false) }
    }

}
