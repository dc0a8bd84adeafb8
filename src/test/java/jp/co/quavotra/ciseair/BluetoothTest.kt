/*
 * Drives the real MainActivity and BLEService through Robolectric's Bluetooth shadows and plays
 * the thermometer's side by hand. report feeds an advertisement to the one registered scan
 * callback. accept completes the newest GATT connection, so service discovery finds the service
 * that thermometer() installed. notify pushes bytes on RX through the GATT callback. The tests
 * cover the device list, connecting by tap, rejecting a device without the service, frame parsing
 * and the reply, reconnecting after a drop, and Bluetooth being off.
 */
package jp.co.quavotra.ciseair

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    private val address = "AA:BB:CC:DD:EE:FF"
    /**
     * A getter, so each use fetches the default adapter afresh.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    // The thermometer's GATT service, as MainActivity looks it up
    private val rx = BluetoothGattCharacteristic(BLEService.RX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(BLEService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val tx = BluetoothGattCharacteristic(BLEService.TX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
    /**
     * thermometer() installs this service by default; rx carries the CCCD descriptor through which
     * the app enables notifications.
     */
    private val service = BluetoothGattService(BLEService.TY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(rx); addCharacteristic(tx) }

    /**
     * A null name gives a device that advertises no name.
     */
    private fun device(address: String, name: String?) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /** A device that answers a connection with the given GATT service. */
    private fun thermometer(gattService: BluetoothGattService = service) = device(address, "CISE air 01").also {
        // The interceptor runs when the app calls connectGatt, so the service becomes discoverable
        // only on the GATT that the app opened.
        shadowOf(it).setGattConnectionInterceptor(ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(gattService)
        })
    }

    /** The scan hears the device advertise. */
    private fun report(device: BluetoothDevice) {
        // single() fails unless exactly one scan callback is registered, that is, unless a scan is
        // running. The -60 is the signal strength, and the scan record is empty.
        shadowOf(adapter).leScanCallbacks.single().onLeScan(device, -60, ByteArray(0))
        idle()
    }

    /** The device takes the connection that the app opened to it. */
    private fun accept(device: BluetoothDevice): BluetoothGatt {
        // last() takes the newest connection, the one after any reconnect. notifyConnection drives
        // BLEService's connected path, which starts service discovery.
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).notifyConnection(device.address)
        idle()
        return gatt
    }

    private lateinit var activity: MainActivity

    /** Starts on the Device page, where the scan lists the device; a tap connects to it. */
    private fun tapToConnect(device: BluetoothDevice): BluetoothGatt {
        activity = launch(null)
        // Four seconds lets the delayed start-up run, so a scan callback is registered before
        // report needs it.
        idle(4)
        report(device)
        // The first row is the reported device, and clicking it starts the connection.
        activity.findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView).getChildAt(0).performClick()
        idle()
        return accept(device)
    }

    /** The thermometer notifies bytes on RX. */
    private fun notify(gatt: BluetoothGatt, bytes: ByteArray) {
        // The value is set on the shared rx, and the deprecated callback is the one BLEService
        // overrides.
        rx.value = bytes
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx)
        idle()
    }

    /** 0xCE 0xAD, the 17 data bytes, then their XOR. */
    private fun frame(data: ByteArray) = byteArrayOf(0xCE.toByte(), 0xAD.toByte()) + data + data.fold(0) { sum, b -> sum xor b.toInt() }.toByte()

    @Test
    fun scanListsEachThermometerOnceAndPullToRefreshEmptiesTheList() {
        activity = launch(null)
        idle(4)
        val list = activity.findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView)
        val emptyText = activity.findViewById<View>(R.id.included_empty_view2).findViewById<TextView>(R.id.empty_text_view)
        assertTrue(emptyText.isShown)
        assertEquals(activity.getString(R.string.emptyDevice), emptyText.text)

        val thermometer = device(address, "CISE air 01")
        report(thermometer)
        // The same thermometer reported twice still gives one row; a device with another name and
        // one with no name give none.
        report(thermometer)
        report(device("11:22:33:44:55:66", "Headphones"))
        report(device("11:22:33:44:55:77", null))
        assertFalse(emptyText.isShown)
        assertEquals(1, list.childCount)
        assertEquals(listOf("CISE air 01", address), shownTexts(list.getChildAt(0)))

        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener has no getter, so its private field is read by reflection to fire a
        // pull-to-refresh.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipeRefresh)
        (onRefresh as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(emptyText.isShown)
    }

    @Test
    fun tappingAThermometerConnectsAndRegistersIt() {
        tapToConnect(thermometer())
        assertFalse(BLEService.isScanning())
        assertEquals(MainActivity.PageNumber.Raw.value, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // ENABLE_NOTIFICATION_VALUE on RX's CCCD shows the app subscribed once discovery found the
        // service.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(BLEService.CCCD).value)
        assertEquals(address, activity.deviceAddress)
    }

    @Test
    fun aDeviceWithoutTheServiceIsDisconnected() {
        // A GATT service other than TY_SERVICE_UUID: the app must show a toast, close the GATT and
        // end up not connected.
        val gatt = tapToConnect(thermometer(BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not a "))
        assertTrue(shadowOf(gatt).isClosed)
        assertFalse(BLEService.isConnected())
    }

    @Test
    fun framesOnRxAreStoredShownAndAnswered() {
        val gatt = tapToConnect(thermometer())

        // Ambient 23.48 in bytes 4-5, body 36.52 in bytes 6-7
        val data = ByteArray(17).also { it[0] = 1; it[1] = 7; it[4] = 0x2C; it[5] = 0x09; it[6] = 0x44; it[7] = 0x0E; it[8] = -3 }
        notify(gatt, frame(data))
        // Stored values drop the hundredths: body 3652 becomes 3650, and ambient 2348 becomes
        // 2340.
        assertEquals(listOf(3650 to 2340), rawReadAll().map { it.bodyTemperature to it.ambientTemperature })
        val row = activity.findViewById<RecyclerViewWithEmpty>(R.id.rawRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("36.5°C", row.findViewById<TextView>(R.id.bodyTemperature).text)
        // The expected reply is the header, then 0x81, then data bytes 1 to 9 at positions 3 to 11
        // with zeros after, and in byte 19 the XOR of bytes 2 to 18.
        val reply = ByteArray(20).also { it[0] = 0xCE.toByte(); it[1] = 0xAD.toByte(); it[2] = 0x81.toByte(); data.copyInto(it, 3, 1, 10) }
        reply[19] = reply.slice(2..18).fold(0) { sum, b -> sum xor b.toInt() }.toByte()
        assertArrayEquals(reply, shadowOf(gatt).latestWrittenBytes)

        // A frame with a wrong checksum is dropped without being stored.
        val corrupt = frame(data).also { it[19] = (it[19] + 1).toByte() }
        notify(gatt, corrupt)
        assertEquals(1, rawReadAll().size)

        val split = frame(data)
        // Eight bytes, then twelve: the app must join the pieces into one frame, and the same data
        // is stored again rather than treated as a duplicate.
        notify(gatt, split.copyOfRange(0, 8))
        notify(gatt, split.copyOfRange(8, 20))
        assertEquals(2, rawReadAll().size)
    }

    @Test
    fun aRegisteredThermometerIsConnectedAndReconnectedAfterTheLinkDrops() {
        launch(address)
        idle(4)
        assertTrue(BLEService.isScanning())
        val other = device("11:22:33:44:55:66", "CISE air 02")
        report(other)
        // While an address is registered, another device's report opens no connection, even with a
        // similar name.
        assertTrue(shadowOf(other).bluetoothGatts.isEmpty())
        val thermometer = thermometer()
        report(thermometer)
        val gatt = accept(thermometer)
        assertFalse(BLEService.isScanning())

        shadowOf(gatt).notifyDisconnection(address)
        idle()
        // The drop closes the old GATT and restarts the scan.
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(BLEService.isScanning())
        report(thermometer)
        // A second connectGatt shows BLEService let go of the old GATT; had it still held it,
        // connectToDevice would have returned early for the same address.
        assertEquals(2, shadowOf(thermometer).bluetoothGatts.size)
    }

    @Test
    fun bluetoothOffIsAskedForOnceAndRefusingCloses() {
        activity = launch(null, bluetoothOn = false)
        idle(4)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // A state change while the request is still open must not ask a second time.
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Refusing the request shows a toast and finishes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.bluetoothEnableDenied), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
