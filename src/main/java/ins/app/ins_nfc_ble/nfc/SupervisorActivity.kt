/*
 * Drives a supervisor screen that sends lock, unlock and supervisor-lock commands to an NfcV
 * padlock and shows the padlock's reply. A button builds a hex command from the four-hex-digit
 * user ID, stores it in pendingCMD and sets ready. Foreground dispatch hands every tapped tag to
 * onNewIntent, which reads the padlock serial and mode and checks the serial against
 * Helper_val.padlocks. It then either runs the command at once or starts a worker thread that
 * polls the tag every 200 ms until ready appears. In simple mode the command is sent in clear; in
 * encrypted mode crypt first exchanges an OFB-encrypted request and wraps the command with part of
 * the answer and a CRC. Both paths then re-read the reply on the main thread until it stops
 * changing, and log it.
 */
package ins.app.ins_nfc_ble.nfc

import android.annotation.SuppressLint
import android.app.Activity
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
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText

import ins.app.ins_nfc_ble.MainApp
import ins.app.ins_nfc_ble.R

import java.io.IOException
import java.lang.reflect.InvocationTargetException

/**
 * Holds the command and padlock state that the click listeners (main thread), the tag polling
 * thread and the delayed main-thread handlers all share, so the order in which ready and
 * pendingCMD are set and cleared decides whether a command runs.
 */
class SupervisorActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; onResume and onPause look the adapter up again locally instead of
     * reading this field.
     */
    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var display_main: LinearLayout
    private lateinit var progressBar: LinearLayout
    private lateinit var cancel: Button
    /**
     * Background loop created per tapped, allowed padlock when no command was pending; it keeps
     * the NfcV connection alive and runs the command once a button sets ready.
     */
    private var nfcThread: Thread? = null
    /**
     * Either SIMPLE_MODE or ENCRYPTION_MODE, chosen from a bit in the padlock's reply each time a
     * tag is identified; it picks whether simple or crypt handles the pending command.
     */
    private var mode: Int = 0
    /**
     * Starts true so the buttons accept a command before any padlock has been read; each tag read
     * replaces it with whether the serial is in Helper_val.padlocks.
     */
    private var allow = true
    @Volatile var ready = false
    /**
     * Hex command text built by a button; cleared to empty whenever a command finishes or fails,
     * and shortened in place by crypt before encryption.
     */
    @Volatile var pendingCMD: String = ""
    /**
     * Keeps the polling loop alive; set when onNewIntent opens a fresh connection and cleared only
     * after the loop loses the tag.
     */
    private var tagActive = false
    /**
     * Eight hex digits cut from the padlock's reply; used for the allow check, the per-padlock key
     * lookup in crypt and every log entry.
     */
    var sn: String = ""
    /**
     * User ID captured when a command is queued, so the log entry keeps it after the input field
     * has been reset.
     */
    var idUser: String = ""
    /**
     * Set by the TextWatcher on every edit and cleared when a button consumes the ID, so the ID
     * check also requires an edit after the last command.
     */
    private var user_ready = false
    private var user: String = ""
    /**
     * Unmodified copy of the queued command for logging; unlike pendingCMD, it is not shortened by
     * crypt or cleared after sending.
     */
    private var cmd_payload: String = ""
    /**
     * Reply text last shown on screen, minus any leading and trailing parts the mode strips; this
     * is the value written to the log.
     */
    var payload: String = ""
    private val SIMPLE_MODE = Helper_val.SIMPLE_MODE
    private val ENCRYPTION_MODE = Helper_val.ENCRYPTION_MODE
    /**
     * Starts as the shared default and is replaced by the padlock's own key inside crypt, so later
     * decryptions in the delayed handlers use the key of the padlock just read.
     */
    var key = Helper_val.key
    /**
     * first_response and new_response hold the previous and latest reply text; the re-read loops
     * in simple and crypt compare them to decide whether the reply is still changing.
     */
    var first_response = ""
    var new_response = ""
    /**
     * Same IV for every OFB encryption and decryption in crypt.
     */
    val iv = Helper_val.iv

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu_nfc, menu)
        return true
    }

    /**
     * Each entry either opens another screen and finishes this one, or runs a LogManager action
     * and stays here; returning true marks the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.Simple -> {
                val intent = Intent(this, NormalActivity::class.java)
                startActivity(intent)
                // Finishing leaves only the new screen in the back stack, and onPause then turns
                // off this screen's NFC foreground dispatch.
                finish()
                true
            }

            R.id.Supervisor -> {
                // Déjà sur l'écran Supervisor
                true
            }

            R.id.LogsView -> {
                // Redirigir à LogsView (logs)
                val intent = Intent(this, Logs::class.java)
                startActivity(intent)
                finish()
                true
            }

            R.id.LogsShare -> {
                // Redirigir à LogsShare (logs)
                val logManager = LogManager(this)
                // A fresh LogManager is built for each menu action; nothing is kept between calls.
                logManager.shareLogFile()

                true
            }

            R.id.LogsDownload -> {
                // Redirigir à LogDownload (logs)
                val logManager = LogManager(this)
                logManager.saveLogFileToDownloads()

                true
            }


            R.id.MainMenu -> {
                // Redirigir à MainApp
                val intent = Intent(this, MainApp::class.java)
                startActivity(intent)
                finish()

                true
            }


            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Sets up the toolbar, input field, three command buttons, cancel button and keyboard
     * handling; no NFC work happens here, since tags arrive only through onNewIntent after
     * onResume enables dispatch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supervisor)
        val toolbar = findViewById<Toolbar>(R.id.toolbarSupervisor)
        setSupportActionBar(toolbar)
        toolbar.navigationIcon?.setTint(ContextCompat.getColor(this, R.color.ineo_dark_blue))
        toolbar.overflowIcon?.setTint(ContextCompat.getColor(this, R.color.ineo_dark_blue))

        // Initialize NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        display_main = findViewById(R.id.main_displaySupervisor)
        progressBar = findViewById(R.id.loadingSupervisor)
        cancel = findViewById(R.id.CancelSupervisor)
        val userID: TextInputEditText = findViewById(R.id.userID)
        // Restricts typing to hexadecimal characters, so the four-character check on the buttons
        // amounts to four hex digits.
        userID.filters = arrayOf(Helper.HexadecimalInputFilter())
        // Copies the field into user after every change and marks it fresh, including when a
        // button resets the field text.
        userID.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                user = userID.text.toString()
                user_ready = true

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Add click listeners for buttons


        val btnLock = findViewById<Button>(R.id.LockSupervisor)
        // Captured so the Toast calls inside the click lambdas get the activity as their Context.
        var activity = this
        btnLock.setOnClickListener {
            if (allow) {
                // Needs exactly four characters and an edit since the last command; otherwise only
                // a Toast is shown and nothing is queued.
                if (user.length == 4 && user_ready) {
                    user_ready = false
                    // With user "1A2B" this gives "34FF1A2BEEEEEEEE42FFFFFFFF", 26 hex digits or
                    // 13 bytes; the lock and supervisor-lock commands differ only in the byte
                    // after the E run.
                    pendingCMD = "34" + "FF" + user + "EEEEEEEE" + "42" + "FFFFFFFF"
                    idUser = user
                    cmd_payload = pendingCMD
                    // Resetting the field runs the TextWatcher again, so user and user_ready are
                    // recomputed from the new field text after this click.
                    userID.setText(getString(R.string.userID))
                    // ready is set only after pendingCMD, idUser and cmd_payload are filled, so
                    // the polling thread never sees ready with a half-built command.
                    ready = true
                    showLoading(true)
                } else
                    Toast.makeText(activity, "Enter a valid UserID", Toast.LENGTH_SHORT).show()

            } else {
                // Reached once a padlock whose serial is not in the list has been read; any queued
                // command is dropped and the main view is shown again.
                Toast.makeText(
                    activity,
                    "You're not allowed to use this Padlock",
                    Toast.LENGTH_SHORT
                ).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }

        val btnUnlock = findViewById<Button>(R.id.UnlockSupervisor)
        btnUnlock.setOnClickListener {
            if (allow) {
                if (user.length == 4 && user_ready) {
                    user_ready = false
                    // Longer than the lock form by the trailing "0000": with user "1A2B" it is 30
                    // hex digits, 15 bytes, so the simple-mode length byte becomes 0e.
                    pendingCMD = "35" + "FF" + user + "EEEEEEEE" + "40" + "FFFFFFFF" + "0000"
                    idUser = user
                    cmd_payload = pendingCMD
                    userID.setText(getString(R.string.userID))
                    ready = true
                    showLoading(true)
                } else
                    Toast.makeText(activity, "Enter a valid UserID", Toast.LENGTH_SHORT).show()

            } else {
                Toast.makeText(
                    activity,
                    "You're not allowed to use this Padlock",
                    Toast.LENGTH_SHORT
                ).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }


        val btnSupervisorLock = findViewById<Button>(R.id.SupervisorLock)
        btnSupervisorLock.setOnClickListener {
            if (allow) {
                if (user.length == 4 && user_ready) {
                    user_ready = false
                    // Same layout as the lock command but with 43 after the E run instead of 42.
                    pendingCMD = "34" + "FF" + user + "EEEEEEEE" + "43" + "FFFFFFFF"
                    idUser = user
                    cmd_payload = pendingCMD
                    userID.setText(getString(R.string.userID))
                    ready = true
                    showLoading(true)
                } else
                    Toast.makeText(activity, "Enter a valid UserID", Toast.LENGTH_SHORT).show()

            } else {
                Toast.makeText(
                    activity,
                    "You're not allowed to use this Padlock",
                    Toast.LENGTH_SHORT
                ).show()
                ready = false
                pendingCMD = ""
                showLoading(false)
            }
        }


        // Drops the queued command; once ready is false the polling thread just keeps its
        // keepalive loop and onNewIntent only identifies the next tag.
        cancel.setOnClickListener {
            ready = false
            pendingCMD = ""
            showLoading(false)

        }
        val rootView = findViewById<View>(R.id.linearLayoutSupervisor)

        // Add an OnTouchListener to handle touch events on the root view
        rootView.setOnTouchListener { v, event ->
            // Check if the touch event is a down event (when the user initially touches the screen)
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Hide the keyboard
                hideKeyboard()
                // Clear focus from any currently focused view
                rootView.clearFocus()
                // Signal the click for accessibility
                v.performClick()
            }
            // Return false to indicate that the touch event was not fully handled
            false
        }
        // From Android 13 back navigation goes through this dispatcher callback; older versions
        // are handled in onBackPressed, so back() runs once on either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackPressedDispatcher.addCallback(this) {
                back()
            }
        }

    }

    /**
     * Does nothing when no view has focus, since there is then no window token to pass.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * While allow is false the spinner and cancel button stay hidden even if isLoading is true, so
     * a refused padlock cannot leave the screen stuck loading.
     */
    fun showLoading(isLoading: Boolean) {
        if (allow) {
            hideKeyboard()
            display_main.visibility = if (isLoading) View.GONE else View.VISIBLE
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            cancel.visibility = if (isLoading) View.VISIBLE else View.GONE
        } else {
            hideKeyboard()
            display_main.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            cancel.visibility = View.GONE
        }
    }

    /**
     * Handles each tag delivered by foreground dispatch. Without a queued command it identifies
     * the padlock and, if allowed, hands the connection to a polling thread; with a queued command
     * it identifies the padlock and sends the command immediately on the main thread, then closes
     * the tag.
     */
    override fun onNewIntent(intent: Intent) {
        // No command queued: identify the padlock and keep the link open so a later button press
        // can still be served.
        if (!ready) {
            super.onNewIntent(intent)
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                val tagSupervisor =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            NfcAdapter.EXTRA_TAG,
                            Tag::class.java
                        )
                    } else {
                        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

                    }
                // NfcV.get returns null for a tag without the NfcV technology, in which case the
                // intent is ignored.
                val nfcV = NfcV.get(tagSupervisor)
                if (nfcV != null) {
                    // Vérifiez si le tag est déjà connecté
                    var response: ByteArray? = null
                    try {
                        // tagActive is set only when this call opens the connection, which is what
                        // lets the polling loop run.
                        if (!nfcV.isConnected) {
                            nfcV.connect()
                            tagActive = true
                        }
                        if (nfcV.isConnected) {
                            // The first exchange is also used as the keepalive in the polling loop
                            // below.
                            var cmd = Helper.hexStringToByteArray("02AD020D")
                            response = nfcV.transceive(cmd)


                            // Traiter la réponse selon les besoins
                            var answerTag = Helper.byteArrayToHexString(response!!)
                            // Takes the fourth hex digit of the reply, the low nibble of its
                            // second byte; any value other than 3 ends handling without reading
                            // the serial or touching the screen.
                            val tag_sn = answerTag.substring(3, 4)
                            if (tag_sn == "3") {
                                // The second hex byte of this reply is spliced into the next
                                // command, so the read that follows asks for a count given by the
                                // padlock itself.
                                cmd = Helper.hexStringToByteArray("02AB02")
                                response = nfcV.transceive(cmd)
                                val blocknb = Helper.byteArrayToHexString(response!!)
                                val num_blocks = blocknb.substring(2, 4)
                                cmd = Helper.hexStringToByteArray("02AC0200" + num_blocks)
                                response = nfcV.transceive(cmd)
                                val txtSN = findViewById<TextView>(R.id.SNSupervisor)
                                txtSN.text =
                                    "Padlock SN : " + Helper.byteArrayToHexString(response!!).substring(
                                        4,
                                        12
                                    )
                                // Hex digits 4 to 12 are bytes 2 to 5 of the reply; the same
                                // substring is shown above and stored here.
                                sn = Helper.byteArrayToHexString(response!!).substring(4, 12)

                                // Check if the padlock is in Padlocks list
                                allow = Helper_val.padlocks.contains(sn)
                                // padEnd makes a short reply yield "00" here instead of throwing.
                                // Only bit 1 is tested: "03" gives 3 and 2 = 2, shifted right to
                                // 1, so encrypted; "01" gives 0, so simple.
                                val info_mode = Helper.byteArrayToHexString(response!!).padEnd(14, '0').substring(12, 14)
                                // Vérifiez si le bit 2 est à 1 pour le mode crypté
                                val isEncrypted =
                                    (((Integer.parseInt(info_mode, 16)) and (1 shl 1)) shr 1) == 1
                                var txtMode = ""
                                if (isEncrypted) {
                                    mode = ENCRYPTION_MODE
                                    txtMode = "Encrypted"
                                } else {
                                    mode = SIMPLE_MODE
                                    txtMode = "Simple"
                                }

                                val txtMode2 = findViewById<TextView>(R.id.ModeSupervisor)

                                txtMode2.text = "Mode : $txtMode"

                                // Only an allowed padlock gets a polling thread; a refused one is
                                // closed at once and any queued command dropped.
                                if (allow) {
                                    // The thread owns the open NfcV connection until it loses the
                                    // tag; it exits when tagActive is cleared or the connection
                                    // drops.
                                    nfcThread = Thread {
                                        while (tagActive && nfcV.isConnected) {
                                            try {
                                                val cmd = Helper.hexStringToByteArray("02AD020D")
                                                // Sent every cycle even when idle, so a removed
                                                // padlock shows up as an IOException that ends the
                                                // loop.
                                                response = nfcV.transceive(cmd)

                                                //Si l'un des boutons est clické on passe dans la fonction sinon on continue à checker le tag
                                                //C'est comme ça qu'on gère le multithreading
                                                if (ready) {
                                                    try {
                                                        // Vérifiez si le tag est déjà connecté
                                                        if (!nfcV.isConnected) {
                                                            nfcV.connect()
                                                        }

                                                        if (nfcV.isConnected) {
                                                            //Si le tag est en mode simple
                                                            if (mode == SIMPLE_MODE) {
                                                                // Length byte is the command's byte count minus one
                                                                // as two hex digits: 26 hex digits give 13 bytes,
                                                                // 12, "c", padded to "0c".
                                                                val size =
                                                                    (pendingCMD.length / 2) - 1
                                                                var Hexsize = size.toString(16)
                                                                if (Hexsize.length < 2) {
                                                                    Hexsize = "0" + Hexsize
                                                                }
                                                                // Si le mode est Simple,
                                                                // Le tag est en mode Simple
                                                                //On va juste envoyer la commande et lire la réponse




                                                                val cmd = Helper.hexStringToByteArray(
                                                                    "02AA02" + Hexsize + pendingCMD
                                                                )
                                                                // In simple mode the command is sent here, and
                                                                // simple then only reads and re-reads the padlock's
                                                                // reply.
                                                                response = nfcV.transceive(cmd)
                                                                simple(nfcV)
                                                            } else if (mode == ENCRYPTION_MODE) {
                                                                // crypt builds, encrypts and sends the command
                                                                // itself, so nothing is sent here in encrypted mode.
                                                                crypt(nfcV)
                                                            }
                                                        }
                                                    } catch (e: TagLostException) {
                                                        // A failure during a command cancels only that
                                                        // command; the loop goes on polling, and the next
                                                        // keepalive failure ends it if the tag is gone.
                                                        ready = false
                                                        pendingCMD = ""
                                                        runOnUiThread { showLoading(false) }
                                                        Log.d("DEBUG", "ELOIGNE")

                                                    } catch (e: IOException) {
                                                        ready = false
                                                        pendingCMD = ""
                                                        runOnUiThread { showLoading(false) }
                                                    } catch (e: InvocationTargetException) {
                                                        ready = false
                                                        pendingCMD = ""
                                                        runOnUiThread { showLoading(false) }
                                                        Log.d("DEBUG", "TARGET")

                                                    }
                                                }

                                                // Sets the 200 ms polling period; interrupting the
                                                // thread during this sleep ends the loop through the
                                                // InterruptedException branch.
                                                Thread.sleep(200)
                                            } catch (e: IOException) {
                                                // The keepalive failed, so the padlock is taken as
                                                // removed: the labels go back to their placeholders
                                                // and tagActive is cleared on the main thread, while
                                                // break ends the loop right away on this thread.
                                                runOnUiThread {
                                                    // Traitez l'erreur IOException
                                                    Toast.makeText(
                                                        this,
                                                        "Lost connection",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    val txtSN =
                                                        findViewById<TextView>(R.id.SNSupervisor)
                                                    txtSN.text = getString(R.string.padlock_sn)
                                                    val txtMode =
                                                        findViewById<TextView>(R.id.ModeSupervisor)
                                                    txtMode.text = getString(R.string.padlock_mode)

                                                    // Terminez le thread

                                                    nfcThread?.interrupt()

                                                    tagActive = false
                                                }
                                                // Leaving the loop falls through to close, so the
                                                // connection is always closed on this exit path.
                                                break
                                            } catch (e: InterruptedException) {
                                                runOnUiThread {
                                                    // Traitez l'erreur InterruptedException
                                                    Toast.makeText(
                                                        this,
                                                        "Lost connection",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    val txtSN =
                                                        findViewById<TextView>(R.id.SNSupervisor)
                                                    txtSN.text = getString(R.string.padlock_sn)
                                                    val txtMode =
                                                        findViewById<TextView>(R.id.ModeSupervisor)
                                                    txtMode.text = getString(R.string.padlock_mode)

                                                    // Terminez le thread
                                                    nfcThread?.interrupt()

                                                    tagActive = false
                                                }
                                                break
                                            }
                                        }

                                        // Assurez-vous de fermer le tag lorsque vous avez terminé
                                        nfcV.close()

                                    }
                                    // The thread is started only after the padlock's serial, mode
                                    // and allow flag are set, since its loop reads mode.
                                    nfcThread?.start()
                                } else {
                                    // A refused padlock gets no polling thread, so its connection
                                    // is closed here.
                                    nfcV.close()
                                    Toast.makeText(
                                        this,
                                        "You're not allowed to use this Padlock",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    ready = false
                                    pendingCMD = ""
                                    showLoading(false)
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // Any I/O failure while identifying the padlock closes the tag and drops a
                        // queued command.
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                        Log.d("DEBUG", "IOException")
                    }
                }
            }
        }

        // Checked again after the first branch, which can only clear ready, never set it; so at
        // most one of the two branches handles a given intent.
        if (ready) {
            super.onNewIntent(intent)
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                val tagSupervisor =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            NfcAdapter.EXTRA_TAG,
                            Tag::class.java
                        )
                    } else {
                        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

                    }
                val nfcV = NfcV.get(tagSupervisor)
                if (nfcV != null) {
                    try {
                        // Vérifiez si le tag est déjà connecté
                        if (!nfcV.isConnected) {
                            nfcV.connect()
                        }
                        // Same identification as the no-command branch, but the whole exchange
                        // runs on the main thread and no polling thread or tagActive flag is used.
                        if (nfcV.isConnected) {
                            var cmd = Helper.hexStringToByteArray("02AD020D")
                            var response = nfcV.transceive(cmd)

                            // Traiter la réponse selon les besoins
                            val answerTag = Helper.byteArrayToHexString(response)
                            val tag_sn = answerTag.substring(3, 4)
                            if (tag_sn == "3") {
                                cmd = Helper.hexStringToByteArray("02AB02")
                                response = nfcV.transceive(cmd)
                                val blocknb = Helper.byteArrayToHexString(response)
                                val num_blocks = blocknb.substring(2, 4)
                                cmd = Helper.hexStringToByteArray("02AC0200" + num_blocks)
                                response = nfcV.transceive(cmd)
                                val txtSN = findViewById<TextView>(R.id.SNSupervisor)
                                txtSN.text =
                                    "Padlock SN : " + Helper.byteArrayToHexString(response).substring(
                                        4,
                                        12
                                    )
                                sn = Helper.byteArrayToHexString(response).substring(4, 12)

                                // Check if the padlock is in Padlocks list
                                allow = Helper_val.padlocks.contains(sn)
                                val info_mode = Helper.byteArrayToHexString(response).padEnd(14, '0').substring(12, 14)
                                // Vérifiez si le bit 2 est à 1 pour le mode crypté
                                val isEncrypted =
                                    (((Integer.parseInt(info_mode, 16)) and (1 shl 1)) shr 1) == 1
                                var txtMode = ""
                                if (isEncrypted) {
                                    mode = ENCRYPTION_MODE
                                    txtMode = "Encrypted"
                                } else {
                                    mode = SIMPLE_MODE
                                    txtMode = "Simple"
                                }

                                val txtMode2 = findViewById<TextView>(R.id.ModeSupervisor)

                                txtMode2.text = "Mode : $txtMode"

                                // The command runs only when the freshly read serial is allowed;
                                // allow is recomputed for every tag, so a queued command is never
                                // sent to an unlisted padlock.
                                if (mode == SIMPLE_MODE && allow) {
                                    // Same length byte rule as in the polling thread: byte count
                                    // of pendingCMD minus one, as two hex digits.
                                    val size = (pendingCMD.length / 2) - 1
                                    var Hexsize = size.toString(16)
                                    if (Hexsize.length < 2) {
                                        Hexsize = "0" + Hexsize
                                    }
                                    cmd = Helper.hexStringToByteArray(
                                        "02AA02" + Hexsize + pendingCMD
                                    )
                                    nfcV.transceive(cmd)
                                    simple(nfcV)
                                } else if (mode == ENCRYPTION_MODE && allow) {
                                    // crypt reads sn, set just above, to pick this padlock's key.
                                    crypt(nfcV)
                                } else if (!allow) {
                                    Toast.makeText(
                                        this,
                                        "You're not allowed to use this Padlock",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    ready = false
                                    pendingCMD = ""
                                    showLoading(false)
                                }
                            }
                            // Closed on the main thread right after simple or crypt returns; their
                            // delayed handlers reconnect on their own when they run.
                            nfcV.close()
                        }
                    } catch (e: TagLostException) {
                        // Every failure path closes the tag, drops the command and restores the
                        // main view.
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                        Log.d("DEBUG", "ELOIGNE")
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
                        Log.d("DEBUG", "TARGET")
                    }
                }
            }
        }

    }

    // NFC
    override fun onResume() {
        // Foreground dispatch sends every tag seen while this screen is in front to this activity
        // instead of letting the system pick another app.
        super.onResume()
        val activity: Activity = this

        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)

        // SINGLE_TOP makes a tag intent reach this instance through onNewIntent instead of
        // creating a new activity.
        val intent = Intent(activity, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // The PendingIntent has to be mutable so the system can add the tag extras to the intent
        // it fires.
        val flags = PendingIntent.FLAG_MUTABLE

        // Request code 0 and the same target mean each resume reuses the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags)
        val intentFilters = arrayOf(
            IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        )

        // The null tech list means the filters alone decide which tags are dispatched.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, null)
    }

    @Suppress("DEPRECATION")
    fun initFullScreen() {
        // Android 11 and later hide the bars through the insets controller; older versions use the
        // deprecated immersive flags, which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Dispatch has to be turned off while the activity is not in front, matching the enable call
     * in onResume.
     */
    override fun onPause() {
        super.onPause()
        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter.disableForegroundDispatch(this)

    }

    /**
     * Back always leads to NormalActivity and finishes this screen instead of returning to
     * whatever came before.
     */
    fun back() {
        val intent = Intent(this@SupervisorActivity, NormalActivity::class.java)
        startActivity(intent)
        finish()

    }

    /**
     * Below Android 13 back navigation arrives here, and back() opens NormalActivity after the
     * default handling has run.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            back()

        }
    }


    /**
     * Reads and shows the reply to a command that has already been sent in clear. It posts two
     * main-thread tasks, a first read after 50 ms and a re-read loop after 2000 ms, and clears
     * ready and pendingCMD right away so the polling thread does not resend the command in the
     * meantime.
     */
    @SuppressLint("SetTextI18n")
    fun simple(nfcV: NfcV) {
        var response: ByteArray? = null // Déclaration de la variable
        var cmd: ByteArray? = null
        var response_view: TextView
        var blocknb = ""
        val activity = this
        // Vous pouvez maintenant utiliser la variable cmd ici
        Handler(Looper.getMainLooper()).postDelayed({
            // The first read runs 50 ms after simple is called, on the main thread; if the padlock
            // is gone, only a Toast is shown.
            try {
                // Code à exécuter après 0.05 secondes
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }
                if (nfcV.isConnected) {
                    // Votre code pour la lecture ou l'écriture du tag NFC va ici
                    cmd = Helper.hexStringToByteArray("02AB02")
                    // The reply to this fixed command supplies the count used in the read that
                    // follows.
                    response = nfcV.transceive(cmd!!)
                    // Hex digits 2 to 4, that is the second byte of the reply, become the last
                    // byte of the read command.
                    blocknb = Helper.byteArrayToHexString(response!!).substring(2, 4)
                    // cmd is kept in the enclosing scope, so the 2000 ms re-read loop repeats
                    // exactly this read.
                    cmd = Helper.hexStringToByteArray("02AC0200" + blocknb)
                    response = nfcV.transceive(cmd!!)
                    // The reply is logged, shown and stored without its first byte; substring(2,
                    // size*2) covers the full hex string, two digits per byte.
                    Log.d(
                        "AFTER 0.05s",
                        Helper.byteArrayToHexString(response!!).substring(
                            2,
                            (response!!.size * 2)
                        )
                    )


                    response_view = findViewById<TextView>(R.id.AnswerSupervisor)
                    response_view.text =
                        "Réponse du tag : " + Helper.byteArrayToHexString(response!!).substring(
                            2,
                            (response!!.size * 2)
                        )
                        payload = Helper.byteArrayToHexString(response!!).substring(
                            2,
                            (response!!.size * 2)
                        )
                        // The first reply is logged at once with the encrypted flag false; the
                        // re-read loop later logs again with the settled reply.
                        Helper_val.log(
                            applicationContext,
                            sn,
                            payload,
                            cmd_payload, false,
                            idUser
                        )
                    // Both comparison fields start equal, so the re-read loop only begins when
                    // nothing has changed its view of the reply yet.
                    first_response = Helper.byteArrayToHexString(response!!).substring(
                        2,
                        (response!!.size * 2)
                    )
                    //Si la première réponse est différente de la dernière, ça veut dire qu'il y a eu un changement d'état donc on doit réafficher la dernière réponse
                    new_response = first_response

                }

            } catch (e: IOException) {
                Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
            }
        }, 50)
        // Posted at the same time as the 50 ms task, so it runs about 1950 ms after the first
        // read; a failed reconnect clears the command and ends with a Toast.
        Handler(Looper.getMainLooper()).postDelayed({
            // Code à exécuter après 2 secondes

            if (!nfcV.isConnected) {
                try {
                    nfcV.connect()
                } catch (e: IOException) {
                    ready = false
                    pendingCMD = ""
                    Toast.makeText(
                        activity,
                        "You removed the padlock too early to read the full answer.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Counts re-reads; it lives in this task's scope, so every re-posted run of the
            // runnable below shares and raises the same count.
            var antiStop = 0
            if (nfcV.isConnected) {
                // Each run does one read on the main thread and posts itself again instead of
                // blocking, so the UI stays responsive between reads.
                val handler = Handler(Looper.getMainLooper())
                val runnable = object : Runnable {
                    override fun run() {
                        // A failed read shows a Toast and stops the loop without logging.
                        response = try {
                            nfcV.transceive(cmd)
                        } catch (e: IOException) {
                            Toast.makeText(activity, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                            return
                        }
                        response_view = findViewById<TextView>(R.id.AnswerSupervisor)
                        response_view.text =
                            "Réponse du tag : " + Helper.byteArrayToHexString(response!!).substring(
                                2,
                                (response!!.size * 2)
                            )
                        payload = Helper.byteArrayToHexString(response!!).substring(
                            2,
                            (response!!.size * 2)
                        )
                        // Shifts the previous latest reply into first_response before storing the
                        // new one, so the test below asks whether this read differs from the one
                        // before.
                        first_response = new_response
                        new_response = Helper.byteArrayToHexString(response!!).substring(
                            2,
                            (response!!.size * 2)
                        )
                        // The loop stops after at most 30 runs or as soon as two reads in a row
                        // match; for example, replies A, B, B stop at the third run and log B.
                        antiStop++

                        if (antiStop < 30 && (first_response != new_response)) {
                            //Si cette condition est vrai, il va reboucler et donc retester les conditions
                            //Si on est route longtemps dans cette boucle, il y a un problème
                            handler.post(this)
                        } else {
                            // Logged once, when the loop ends because the reply settled or the
                            // 30-run limit was hit.
                            Helper_val.log(
                                applicationContext,
                                sn,
                                payload,
                                cmd_payload, false,
                                idUser
                            )
                            return
                        }

                    }

                }
                // Relire la réponse tant qu'elle ne finit pas par 00
                if (antiStop < 30 && (first_response == new_response) && (first_response.substring(
                        first_response.length - 2,
                        first_response.length
                    ) != "00")
                ) {
                    // The loop starts only if no change has been recorded since the first read and
                    // the reply's last hex byte is not 00; a reply ending in 00 is taken as final
                    // and read no more.
                    handler.post(runnable)
                }
            }

        }, 2000)
        // Runs before either delayed task, so the spinner is hidden and the command cleared as
        // soon as the command has been handed to the padlock.
        ready = false
        pendingCMD = ""
        runOnUiThread {
            showLoading(false)

        }
    }


    /**
     * Runs the encrypted exchange. It sends an encrypted fixed request with the padlock's key,
     * closes the tag, then 50 ms later reads and decrypts the answer, builds the real command from
     * part of that answer plus a CRC, encrypts and sends it, and schedules a decrypted read after
     * 50 ms and a re-read loop after 2000 ms.
     */
    @SuppressLint("SetTextI18n")
    fun crypt(nfcV: NfcV) {
        var response: ByteArray? = null // Déclaration de la variable
        var cmd: ByteArray? = null
        var blocknb: String? = null
        var response_view: TextView
        var responseinhex1: String = ""
        var responseinhex2: ByteArray = ByteArray(0)

        var gotSSID: String? = null
        var encrypted: ByteArray? = null
        var cmd_final: String? = null
        var size: Int = 0
        var Hexsize: String? = null

        // sn was set by the tag read just before this call; its index in padlocks selects the
        // matching entry in padlocks_key, so the two lists have to stay in the same order.
        val position = Helper_val.padlocks.indexOf(sn)

        // Utiliser la position pour récupérer la clé correspondante
        val padlockKey = Helper_val.padlocks_key[position]

        // Stored in key so the decryptions in the delayed tasks, which read key and not the local,
        // use this padlock's key.
        val bytesKey = Helper.hexStringToByteArray(padlockKey)
        this.key = bytesKey

        // Supprimer les huit premiers caractères
        this.pendingCMD = pendingCMD.substring(8)


        // A fixed five-byte request; its CRC is appended before encryption, so the padlock
        // receives request and checksum encrypted together.
        var cmd_ssid = "0000000039"

        // Calculer le CRC pour cmd_ssid
        var crcCmd_ssid = Helper.calculateCrcCcittXmodem(cmd_ssid)

        // Ajouter le CRC à cmd_ssid
        cmd_ssid += crcCmd_ssid

        // Convertir cmd_ssid en tableau de bytes
        val bytesCmd_ssid = Helper.hexStringToByteArray(cmd_ssid)


        // Chiffrer les données avec OFB
        encrypted = Helper_val.encryptOFB(bytesCmd_ssid, bytesKey, iv)

        // Convertir le résultat en hexadécimal
        val ChiffrementResult = Helper.byteArrayToHexString(encrypted!!).substring(0, bytesCmd_ssid.size * 2)

        // Construire gotSSID en utilisant le résultat du chiffrement
        gotSSID = "02AA0206" + ChiffrementResult

        // The 06 in the prefix follows the length-minus-one rule if the CRC adds two bytes: 5 + 2
        // = 7 bytes, 7 − 1 = 6.
        cmd = Helper.hexStringToByteArray(gotSSID)
        response = nfcV.transceive(cmd!!)
        // This exchange runs on the caller's thread; the tag is closed right after, and the 50 ms
        // task reconnects before reading the answer.
        nfcV.close()


        // Vous pouvez maintenant utiliser la variable cmd ici
        Handler(Looper.getMainLooper()).postDelayed({
            // Everything after the first send runs on the main thread; the nested 50 ms and 2000
            // ms tasks are posted from here, so they fire about 100 ms and 2050 ms after crypt
            // starts.
            try {
                // Code à exécuter après 0.05 secondes
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }

                if (nfcV.isConnected) {
                    // Votre code pour la lecture ou l'écriture du tag NFC va ici
                    cmd = Helper.hexStringToByteArray("02AB02")
                    response = nfcV.transceive(cmd!!)
                    // As in simple, the second byte of this reply sets the last byte of the read
                    // command, and cmd keeps that read for the re-read loop.
                    blocknb = Helper.byteArrayToHexString(response!!).substring(2, 4)
                    cmd = Helper.hexStringToByteArray("02AC0200" + blocknb)
                    response = nfcV.transceive(cmd!!)
                    responseinhex1 =
                        Helper.byteArrayToHexString(response!!).substring(2, (response!!.size * 2))


                    // The reply without its first byte is decrypted with the padlock key and the
                    // shared IV.
                    var responseorigininhex2: ByteArray? = Helper.hexStringToByteArray(responseinhex1)

                    responseinhex2 = Helper_val.decryptOFB(responseorigininhex2!!, key, iv)
                    var firsteightletters = ""
                    // Hex digits 8 to 16 of the plaintext (bytes 4 to 7) are put in front of the
                    // command; a plaintext shorter than eight bytes gives eight zeros instead.
                    if (Helper.byteArrayToHexString(responseinhex2).length >= 16) {
                        firsteightletters = Helper.byteArrayToHexString(responseinhex2).substring(8, 16)
                    } else {
                        firsteightletters = "00000000"
                    }
                    // Générer le CRC 16 bits pour la commande
                    var crcCMD = Helper.calculateCrcCcittXmodem(firsteightletters + pendingCMD)

                    // Layout before encryption: the eight hex digits from the padlock, the
                    // shortened command, then the CRC over both.
                    val preCommande = firsteightletters + pendingCMD + crcCMD
                    // Chiffrement avec le mode OFB
                    var encCMD = Helper.hexStringToByteArray(preCommande)
                    // Same length byte rule as simple mode: for a 14-byte preCommande, 13 gives
                    // "d", padded to "0d".
                    size = (preCommande.length / 2)
                    Hexsize = (size - 1).toString(16)
                    if (Hexsize!!.length < 2) {
                        Hexsize = "0" + Hexsize
                    }
                    // The ciphertext is cut back to the plaintext length in hex digits, so any
                    // extra output of encryptOFB is not sent.
                    encrypted = Helper_val.encryptOFB(encCMD, key, iv)

                    cmd_final = Helper.byteArrayToHexString(encrypted!!).substring(0, size * 2)



                    // This is the only send of the real command in encrypted mode; the reply is
                    // read by the nested 50 ms task.
                    cmd = Helper.hexStringToByteArray("02AA02" + Hexsize + cmd_final)
                    response = nfcV.transceive(cmd!!)

                    // Reads, decrypts and shows the padlock's reply to the command, then logs it
                    // with the encrypted flag true; a lost tag only shows a Toast.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            // Code à exécuter après 0.05 secondes
                            if (!nfcV.isConnected) {
                                nfcV.connect()
                            }

                            if (nfcV.isConnected) {
                                // Votre code pour la lecture ou l'écriture du tag NFC va ici
                                cmd = Helper.hexStringToByteArray("02AB02")
                                response = nfcV.transceive(cmd!!)
                                // Logged so the count used for the read can be checked against the
                                // reply.
                                blocknb = Helper.byteArrayToHexString(response!!).substring(2, 4)
                                Log.d("AFTER 0.05s", blocknb)
                                cmd = Helper.hexStringToByteArray("02AC0200" + blocknb)
                                response = nfcV.transceive(cmd!!)
                                responseinhex1 =
                                    Helper.byteArrayToHexString(response!!).substring(2, (response!!.size * 2))
                                responseorigininhex2 = Helper.hexStringToByteArray(responseinhex1)

                                responseinhex2 = Helper_val.decryptOFB(responseorigininhex2!!, key, iv)
                                // The decrypted reply loses its first eight hex digits here, and
                                // its last four are dropped below before it is shown and logged.
                                responseinhex1 = Helper.byteArrayToHexString(responseinhex2)
                                if (responseinhex1.length > 8)
                                    responseinhex1 = responseinhex1.substring(8, responseinhex1.length)
                                Log.d("AFTER 0.05s", responseinhex1)

                                response_view = findViewById<TextView>(R.id.AnswerSupervisor)

                                // Only the shown and logged text drops the last four hex digits;
                                // first_response keeps the full decrypted text, so the loop
                                // compares whole replies.
                                response_view.text =
                                    "Réponse du tag : " + responseinhex1.dropLast(4)
                                payload = responseinhex1.dropLast(4)
                                Helper_val.log(
                                    applicationContext,
                                    sn,
                                    payload,
                                    cmd_payload, true,
                                    idUser
                                )
                                first_response = responseinhex1
                                new_response = first_response


                            }

                        } catch (e: IOException) {
                            Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                        }
                    }, 50)


                    // Re-read loop for encrypted mode; if reconnecting fails, the tag is closed,
                    // the command dropped and the main view restored.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Code à exécuter après 2 secondes


                        // Écouter les réponses du tag
                        if (!nfcV.isConnected) {
                            try {
                                nfcV.connect()
                            } catch (e: IOException) {
                                nfcV.close()
                                ready = false
                                pendingCMD = ""
                                showLoading(false)
                                Toast.makeText(
                                    this,
                                    "You removed the padlock too early to read the full answer.",
                                    Toast.LENGTH_LONG
                                ).show()

                            }
                        }

                        // Shared by all re-posted runs of the runnable below; caps the loop at 30
                        // reads.
                        var antiStop1 = 0
                        if (nfcV.isConnected) {
                            val handler1 = Handler(Looper.getMainLooper())
                            val runnable1 = object : Runnable {
                                override fun run() {
                                    response = try {
                                        // Repeats the last read command set in the enclosing task,
                                        // then decrypts each reply the same way as the first read
                                        // so the texts can be compared.
                                        nfcV.transceive(cmd)
                                    } catch (e: IOException) {
                                        Toast.makeText(this@SupervisorActivity, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                                        return
                                    }
                                    responseinhex1 = Helper.byteArrayToHexString(response!!).substring(2, (response!!.size * 2))
                                    responseorigininhex2 = Helper.hexStringToByteArray(responseinhex1)
                                    responseinhex2 = Helper_val.decryptOFB(responseorigininhex2!!, key, iv)
                                    responseinhex1 = Helper.byteArrayToHexString(responseinhex2)
                                    if (responseinhex1.length > 8)
                                        responseinhex1 =
                                            responseinhex1.substring(8, responseinhex1.length)
                                    response_view = findViewById<TextView>(R.id.AnswerSupervisor)

                                    response_view.text =
                                        "Réponse du tag : " + responseinhex1.dropLast(
                                            4
                                        )
                                    payload = responseinhex1.dropLast(4)
                                    // Same settle test as simple mode: the loop ends when two
                                    // reads in a row match or after 30 runs, and only then logs
                                    // the last reply.
                                    first_response = new_response
                                    new_response = responseinhex1
                                    antiStop1++
                                    //Si la première réponse est différente de la dernière, ça veut dire qu'il y a eu un changement d'état donc on doit réafficher la dernière réponse
                                    if (antiStop1 < 30 && (first_response != new_response)) {
                                        //Si cette condition est vrai, il va reboucler et donc retester les conditions
                                        //Si on est route longtemps dans cette boucle, il y a un problème
                                        handler1.post(this)
                                    } else {
                                        Helper_val.log(
                                            applicationContext,
                                            sn,
                                            payload,
                                            cmd_payload, true,
                                            idUser
                                        )
                                    }


                                }


                            }
                            // Déclencher la relecture de la réponse
                            if (antiStop1 < 30 && (first_response == new_response)) {
                                // Unlike simple mode there is no check for a final 00 here; the
                                // loop starts whenever the first read has not already recorded a
                                // change.
                                handler1.post(runnable1)
                            }
                        }

                    }, 2000)

                }

            } catch (e: IOException) {
                Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
            }
        }, 50)
        // Only ready is cleared here; pendingCMD keeps the shortened command until a button, a
        // cancel or a failure replaces or clears it.
        ready = false

        runOnUiThread {
            showLoading(false)
        }
    }


}
