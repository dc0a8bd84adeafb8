/*
 * Owns the app's Bluetooth LE side: scanning through the adapter, one GATT connection at a time,
 * and turning GATT callbacks into broadcasts. Callers bind, call initialiseService, then
 * startScan; when their scan callback finds the device they call stopScan and connectToDevice. The
 * GATT callback then sets connected, broadcasts the connection, starts service discovery, and
 * afterwards forwards RX notifications and write results as broadcasts. The connected and scanning
 * flags live in the companion, so the whole process shares them and can read them without a bound
 * instance.
 */
package jp.co.quavotra.ciseair

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID

/**
 * Scans for the thermometer and holds its GATT connection. MainActivity binds it twice
 * (serviceConnection1 and serviceConnection2), and both get this one instance. Connection events
 * go out as broadcasts to this app's own package.
 */
class BLEService : Service() {

    companion object {
        // 体温計の GATT サービス、受信 (RX, notify) と送信 (TX, write) のキャラクタリスティック
        val TY_SERVICE_UUID: UUID = UUID.fromString("95fa0001-7725-40d9-8b65-f6f7dcae21df")
        val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("95fa0002-7725-40d9-8b65-f6f7dcae21df")
        val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("95fa0003-7725-40d9-8b65-f6f7dcae21df")
        // Client Characteristic Configuration Descriptor (0x2902)
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // MainActivity's receivers filter on these, spelled as there.
        private const val ACTION_GATT_CONNECTED = "com.taiyoyuden.tysab_terminal.ACTION_GATT_CONNECTED"
        private const val ACTION_GATT_DISCONNECTED = "com.taiyoyuden.tysab_terminal.ACTION_GATT_DISCONNECTED"
        private const val ACTION_GATT_SERVICES = "com.taiyoyuden.tysab_terminal.ACTION_GATT_SERVICES"
        private const val ACTION_DATA_RECEIVED = "com.taiyoyuden.tysab_terminal.ACTION_DATA_RECEIVED"
        private const val ACTION_TX_FINISHED = "com.taiyoyuden.tyapp_terminal.ACTION_TX_FINISHED"
        private const val ACTION_TX_ERROR = "com.taiyoyuden.tyapp_terminal.ACTION_TX_ERROR"

        /**
         * Set true only on STATE_CONNECTED, and cleared on STATE_DISCONNECTED or by
         * disconnectDevice; RawFragment reads it to decide whether to stop a scan.
         */
        private var connected = false
        /**
         * Holds startLeScan's own result, so a refused scan leaves it false; stopScan clears it
         * before stopping.
         */
        private var scanning = false

        fun isConnected() = connected

        fun isScanning() = scanning
    }

    /**
     * Gives bound clients the service object itself, so they call its methods directly in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BLEService = this@BLEService
    }

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * At most one GATT is held: connectToDevice closes the previous one before replacing it, and
     * disconnectDevice sets this to null.
     */
    var gattInstance: BluetoothGatt? = null

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * false when the device has no Bluetooth.
     */
    fun initialiseService(): Boolean {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter != null
    }

    fun startScan(callback: BluetoothAdapter.LeScanCallback) {
        try {
            // Needs initialiseService to have set the adapter first; otherwise the !! throws, the
            // catch only logs it, and scanning stays unchanged.
            scanning = bluetoothAdapter!!.startLeScan(callback)
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    fun stopScan(callback: BluetoothAdapter.LeScanCallback) {
        try {
            // Cleared before the call, so the flag is false even if stopLeScan throws.
            scanning = false
            bluetoothAdapter?.stopLeScan(callback)
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    /**
     * true when the connection was started; the result comes as ACTION_GATT_CONNECTED, then
     * ACTION_GATT_SERVICES.
     */
    fun connectToDevice(address: String): Boolean {
        try {
            // The scan reports a device again and again: a connection already under way is kept.
            if (gattInstance?.device?.address == address) return true
            // A connection to another address is closed here, so only one GATT stays open.
            gattInstance?.close()
            // autoConnect false makes a direct attempt; a null result from connectGatt is reported
            // as false.
            gattInstance = bluetoothAdapter!!.getRemoteDevice(address).connectGatt(this, false, gattCallback)
            return gattInstance != null
        } catch (e: Exception) {
            log_e(e.message.withLink())
            return false
        }
    }

    fun disconnectDevice() {
        try {
            // The field is cleared before disconnect and close, so a later connectToDevice to the
            // same address opens a new GATT instead of taking the early return.
            val gatt = gattInstance ?: return
            gattInstance = null
            gatt.disconnect()
            gatt.close()
            // close() unregisters the callback, so STATE_DISCONNECTED may never arrive; the flag
            // is cleared here instead.
            connected = false
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    fun getService(uuid: UUID): BluetoothGattService? = gattInstance?.getService(uuid)

    private fun broadcast(intent: Intent) {
        // setPackage limits delivery to this app, so only its own receivers get these intents.
        sendBroadcast(intent.setPackage(packageName))
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The status argument is not checked; only the new state decides. Intermediate states
            // such as connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true
                broadcast(Intent(ACTION_GATT_CONNECTED))
                // Discovery starts after the broadcast. Its result arrives in
                // onServicesDiscovered, which broadcasts only on GATT_SUCCESS.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false
                broadcast(Intent(ACTION_GATT_DISCONNECTED))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(Intent(ACTION_GATT_SERVICES))
        }

        @Deprecated("Called by the default onCharacteristicChanged(gatt, characteristic, value) too")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications from other characteristics are dropped. The RX bytes go out whole
            // under the extra DATA, with no parsing here.
            if (characteristic.uuid == RX_CHARACTERISTIC_UUID) {
                broadcast(Intent(ACTION_DATA_RECEIVED).putExtra("DATA", characteristic.value))
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Every write completion gives exactly one broadcast: ACTION_TX_FINISHED, or
            // ACTION_TX_ERROR with the GATT status in MESSAGE.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(Intent(ACTION_TX_FINISHED))
            } else {
                broadcast(Intent(ACTION_TX_ERROR).putExtra("MESSAGE", "Write failed: GATT status $status"))
            }
        }
    }
}
