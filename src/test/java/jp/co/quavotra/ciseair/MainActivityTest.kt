/*
 * Checks MainActivity's start-up choices and navigation. The first page depends on whether a
 * thermometer is registered, and the bottom navigation and the pager follow each other both ways.
 * About shows the app's text, a refused Bluetooth permission closes the app, and before Android 12
 * no permission is asked for at all.
 */
package jp.co.quavotra.ciseair

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.page() = findViewById<ViewPager>(R.id.viewPager).currentItem

    @Test
    fun startsOnTheDevicePageUntilADeviceIsRegistered() {
        // Each launch resets the store, the flags and the preferences, so two launches in one test
        // do not affect each other.
        assertEquals(MainActivity.PageNumber.Device.value, launch(null).page())
        assertEquals(MainActivity.PageNumber.Raw.value, launch("AA:BB:CC:DD:EE:FF").page())
    }

    @Test
    fun bottomNavigationAndPagesFollowEachOther() {
        val activity = launch(null)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        for ((item, page) in listOf(R.id.nav_raw to MainActivity.PageNumber.Raw, R.id.nav_analyze to MainActivity.PageNumber.Analyze, R.id.nav_device to MainActivity.PageNumber.Device)) {
            navigation.selectedItemId = item
            idle()
            assertEquals(page.value, activity.page())
        }
        // The other direction: moving the pager selects the navigation item.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = MainActivity.PageNumber.Analyze.value
        idle()
        assertEquals(R.id.nav_analyze, navigation.selectedItemId)
    }

    @Test
    fun aboutShowsNameVersionAndCopyright() {
        val activity = launch(null)
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("About", dialog.title)
        assertEquals("Thermometer Log\nversion 0.0.0.0\nCopyright © the developers", dialog.message)
    }

    @Test
    fun deniedPermissionClosesTheApp() {
        val activity = launch(null, grant = false)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Stands for the person refusing the permission dialog.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.bluetoothConnectedDenied), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun beforeAndroid12NoBluetoothPermissionIsAskedAndTheRegisteredThermometerIsScannedFor() {
        val sdk = Build.VERSION.SDK_INT
        // This is Android 11. BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only
        // from Android 12, so with none granted the scan must still start.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val activity = launch("AA:BB:CC:DD:EE:FF", grant = false)
            idle(4)
            assertNull(shadowOf(activity).lastRequestedPermission)
            assertTrue(BLEService.isScanning())
        } finally {
            // Restored in finally, so later tests see the real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
