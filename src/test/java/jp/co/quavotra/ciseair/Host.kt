/*
 * Test support shared by the test classes. launch prepares what the host device would provide and
 * starts MainActivity. idle advances the main looper, shownTexts collects visible text, and
 * addReading stores a reading and refreshes the pages. launch must be called before anything that
 * touches the store, since it initialises and empties it.
 */
package jp.co.quavotra.ciseair

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/**
 * Does the host's part that Robolectric leaves out, then starts the real MainActivity: Bluetooth
 * and location on, the Bluetooth permissions granted, BLEService created for bindService, and
 * deviceAddress (null: none registered) in the "Config" preferences.
 */
fun launch(deviceAddress: String?, grant: Boolean = true, bluetoothOn: Boolean = true): MainActivity {
    val application = RuntimeEnvironment.getApplication()
    // The store and BLEService's state are the process's: a test starts as a fresh process would.
    rawInitialize(application)
    rawDeleteAll()
    // Kotlin keeps companion properties as static fields of BLEService, so reflection on the class
    // clears them.
    for (name in listOf("connected", "scanning")) BLEService::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
    // putString with null removes the key; commit writes at once, before the activity reads it.
    application.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("DeviceAddress", deviceAddress).commit()
    if (grant) shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
    shadowOf(application.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // Robolectric's unbindService also calls onServiceDisconnected, with this default name.
    val binder = Robolectric.setupService(BLEService::class.java).onBind(Intent(application, BLEService::class.java))
    // bindService then hands this one binder to both of MainActivity's connections, so they share
    // one BLEService.
    shadowOf(application).setComponentNameAndServiceForBindService(ComponentName(application, BLEService::class.java), binder)
    // setup() runs create, start and resume and makes the activity visible, so its views have been
    // laid out.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Lets the main looper run for the given time, as the device would. */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** The texts that a person sees, top to bottom. */
fun shownTexts(view: View): List<String> = when {
    // Views that are not shown or have no part on screen give nothing, so rows scrolled out of
    // view are left out.
    !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
    // Children are visited in their order, depth first; blank texts are skipped.
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/** Stores a reading and refreshes the pages, as messageReceiver1 does for each frame. */
fun addReading(dateTime: Date, bodyTemperature: Int, ambientTemperature: Int = 2340) {
    rawAdd(dateTime, bodyTemperature, ambientTemperature)
    rawChanged(0)
    idle()
}
