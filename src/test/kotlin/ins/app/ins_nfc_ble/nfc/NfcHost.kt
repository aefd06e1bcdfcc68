package ins.app.ins_nfc_ble.nfc

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.TextView

import ins.app.ins_nfc_ble.stubs.StandInPadlock

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

import java.time.Duration

// A phone with NFC, the screen started as the phone starts it
fun <T : Activity> startOnNfcPhone(screen: Class<T>): ActivityController<T> {
    // The feature is set before `setup()`, so the screen already finds NFC when it starts.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    return Robolectric.buildActivity(screen).setup()
}

// The phone's part: the padlock held to the phone reaches the foreground screen's onNewIntent
fun <T : Activity> ActivityController<T>.hold(padlock: StandInPadlock) {
    // The tag comes from `padlock.present()` and is delivered as `EXTRA_TAG` through `newIntent`.
    newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, padlock.present()))
}

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

// Runs the main looper (the screen's NFC thread runs for real beside it) until done() holds
fun idleUntil(done: () -> Boolean) {
    // The 5 s limit is wall-clock time. When it runs out the loop just returns, and the caller's
    // assertion reports the failure.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        // The sleep gives the real thread time to work. `idle(20)` then runs what it posted and
        // moves the looper clock 20 ms.
        Thread.sleep(20)
        idle(20)
    }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
