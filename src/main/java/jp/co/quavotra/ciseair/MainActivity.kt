/*
 * Runs the app's single screen: a three-page ViewPager driven by bottom navigation and an options
 * menu, plus two bound BLEService connections. The second connection (suffix 2) scans, either
 * connecting to the address saved in shared preferences or listing matching devices, and a timer
 * restarts a scan that has run for a minute. When the service reports discovered GATT services,
 * scanning stops and the first connection (suffix 1) is bound to enable notifications on the Rx
 * characteristic. Each notification is cut into frames, stored through rawAdd and answered with a
 * checksummed reply written to Tx; a disconnect tears the link down and starts scanning again.
 */
package jp.co.quavotra.ciseair

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.view.MenuCompat

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.android.synthetic.main.activity_main.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

// メイン画面の参照
lateinit var mainActivity: MainActivity

/**
 * Most handlers catch Exception and only log it with a timestamped tag, so a failing statement
 * silently skips the rest of its try block; keep that in mind when reordering steps inside one.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Kept in the companion so the pages can be reached without an activity reference; onCreate
     * replaces them with new instances each time it runs, and reading them before the first
     * onCreate throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var rawFragment: RawFragment
        lateinit var analyzeFragment: AnalyzeFragment
        lateinit var deviceFragment: DeviceFragment
    }
    
    /**
     * Each value is both the ViewPager page index and the bottom navigation menu position, so it
     * must follow the order of the list built in onCreate and of the items in the navigation menu.
     */
    enum class PageNumber(val value: Int) {
        Raw(0),
        Analyze(1),
        Device(2)
    }

    /**
     * Connect makes the scan callback connect only to the saved address; AddList hands each device
     * whose name matches to the device page instead.
     */
    enum class ScanMode {
        Connect,
        AddList
    }

    /**
     * Created in onCreate and used to play the Connect, Add and Disconnect sounds.
     */
    private lateinit var mySound: MySound

    /**
     * Backed by the private Config preferences rather than a field, so the value survives
     * restarts; null means no device is registered, which sends onCreate to the device page and
     * makes Connect scans return early. Both accessors go through the global mainActivity, so they
     * only work after onCreate has assigned it; apply() writes to disk later but the in-memory
     * preferences see the new value at once.
     */
    var deviceAddress: String?
        get() {
            val pref = mainActivity.getSharedPreferences("Config", Context.MODE_PRIVATE)
            return pref?.getString("DeviceAddress", null)
        }
        set(value) {
            val pref = mainActivity.getSharedPreferences("Config", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString("DeviceAddress", value)
            editor.apply()
        }

    /**
     * Returning true marks the tapped item as selected; an unknown id falls through to false and
     * leaves the selection unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.nav_raw -> {
                viewPager.currentItem = PageNumber.Raw.value
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_analyze -> {
                viewPager.currentItem = PageNumber.Analyze.value
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_device -> {
                viewPager.currentItem = PageNumber.Device.value
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Checks the bottom navigation item at the position given by index.value without moving the
     * pager; a missing view or position is only logged.
     */
    fun selectBottomNavigationViewItem(index: PageNumber) {
        try {
            val nav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
            val item = nav.menu.getItem(index.value)
            item.isChecked = true
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Order matters here: mainActivity must be set before anything reads deviceAddress, and the
     * fragments must exist before the adapter list is built. The permission answer arrives later
     * in onRequestPermissionsResult, which starts a Connect scan when an address is saved.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            super.onCreate(savedInstanceState)
            mainActivity = this
            setContentView(R.layout.activity_main)
            val nav = findViewById<BottomNavigationView>(R.id.bottom_navigation)
            nav.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

            mySound = MySound(this)

            rawFragment = RawFragment()
            analyzeFragment = AnalyzeFragment()
            deviceFragment = DeviceFragment()

            // List order fixes the page indices, Raw 0, Analyze 1, Device 2, matching PageNumber.
            val list = arrayListOf(
                rawFragment,
                analyzeFragment,
                deviceFragment
            )
            val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, list)
            viewPager.adapter = viewPagerAdapter

            rawInitialize(this)

            // Collects only the permissions not yet granted, so a launch with both already granted
            // sends no request and gets no result callback.
            val perms = ArrayList<String>()
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are run-time permissions from Android 12 on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (applicationContext == null || ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.BLUETOOTH_CONNECT)
                }
                if (applicationContext == null || ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.BLUETOOTH_SCAN)
                }
            }

            if (perms.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, perms.toTypedArray(), PERMISSION_REQUEST_BLUETOOTH_CONNECT)
            }

            // With no registered device the user lands on the device page; otherwise the pager
            // stays on its first page.
            if (deviceAddress == null) {
                viewPager.currentItem = PageNumber.Device.value
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Tears down the scanning connection before the data connection, then releases the raw store;
     * each teardown tolerates receivers that were never registered.
     */
    override fun onDestroy() {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            super.onDestroy()
            serviceDestroy2()
            serviceDestroy1()
            rawRelease()
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Returns true so the menu is shown even when inflation failed and was only logged.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            super.onCreateOptionsMenu(menu)
            menuInflater.inflate(R.menu.menu_main, menu)
            MenuCompat.setGroupDividerEnabled(menu, true)//区切り線を表示したい場合にtrue
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
        when (item.itemId) {
            R.id.menu_raw -> {
                viewPager.currentItem = PageNumber.Raw.value
                return true
            }
            R.id.menu_analyze -> {
                viewPager.currentItem = PageNumber.Analyze.value
                return true
            }
            R.id.menu_device -> {
                viewPager.currentItem = PageNumber.Device.value
                return true
            }
            R.id.menu_about -> {
                val title = getString(R.string.app_name)
                val version = resources.getString(R.string.version) + " 0.0.0.0"
                val copyright = getString(R.string.copyright)
                val message = """$title
$version
$copyright"""
                AlertDialog.Builder(this).
                    setTitle(R.string.about).
                    setMessage(message).
                    setPositiveButton(R.string.positiveButton) { _, _ -> }.
                    setIcon(R.mipmap.ic_launcher).
                    show()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    /**
     * Runs each time the menu opens: the three page items are hidden every time, while their
     * enabled flags still track the current page, so showing them again would disable the item for
     * the page already shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))//コンテキストメニュー表示の都度処理される
            super.onPrepareOptionsMenu(menu)
            menu.findItem(R.id.menu_raw).isVisible = false//ボタンによる表示非表示の切り替えはこのタイミングで都度切り替える
            menu.findItem(R.id.menu_analyze).isVisible = false//ボタンによる表示非表示の切り替えはこのタイミングで都度切り替える
            menu.findItem(R.id.menu_device).isVisible = false//ボタンによる表示非表示の切り替えはこのタイミングで都度切り替える
            menu.findItem(R.id.menu_raw).isEnabled = viewPager.currentItem != PageNumber.Raw.value
            menu.findItem(R.id.menu_analyze).isEnabled = viewPager.currentItem != PageNumber.Analyze.value
            menu.findItem(R.id.menu_device).isEnabled = viewPager.currentItem != PageNumber.Device.value
            menu.findItem(R.id.menu_about).isEnabled = true
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        return true
    }

    /**
     * Handles only the Bluetooth enable request. Cancel finishes the activity with a result
     * carrying the denied action; OK clears processingRequestEnableBluetooth so the next
     * isBluetoothEnabled2 call can pass. REQUEST_ENABLE_LOCATION results are not examined;
     * scanning can resume through hardwareStatusReceiver2 when the provider change is broadcast.
     */
    override fun onActivityResult(requestCode: Int, result: Int, data: Intent?) {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            super.onActivityResult(requestCode, result, data)
            if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
                if (result == Activity.RESULT_CANCELED) {
                    setResult(result, Intent(REQUEST_ENABLE_BT_DENIED))
                    Toast.makeText(this, getString(R.string.bluetoothEnableDenied), Toast.LENGTH_LONG).show()
                    finish()
                } else if (result == Activity.RESULT_OK) {
                    processingRequestEnableBluetooth = false
                }
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Only the first grant result decides: a denial finishes the activity, a grant starts a
     * Connect scan if an address is saved. The onCreate request may carry two permissions and the
     * checkPermissions2 request one, both under the same request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (requestCode == PERMISSION_REQUEST_BLUETOOTH_CONNECT) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.bluetoothConnectedDenied), Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    if (mainActivity.deviceAddress != null) {
                        mainActivity.scanStart2(ScanMode.Connect)
                        Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン開始：ペアリング済みデバイスに接続"))
                    }
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * State of the data connection: the GATT handle and the Rx and Tx characteristics are filled
     * in onServiceConnected of serviceConnection1 and released in serviceDestroy1.
     */
    private var bleService1: BLEService? = null
    private var bluetoothGatt1: BluetoothGatt? = null
    private var bluetoothGattCharacteristicRx1: BluetoothGattCharacteristic? = null
    private var bluetoothGattCharacteristicTx1: BluetoothGattCharacteristic? = null
    /**
     * Holds the 18 bytes that follow the two-byte marker; index 0 is the frame type, which must be
     * 1, and index 17 is the checksum.
     */
    private var bluetoothReceiveBuffer1 = ByteArray(20)
    /**
     * Sliding window over the last two bytes seen, kept across calls so a marker split between two
     * notifications is still found.
     */
    private var bluetoothReceiveID1 = ByteArray(2)
    /**
     * -1 means no frame is being collected; 0 to 17 is the next write position in
     * bluetoothReceiveBuffer1.
     */
    private var bluetoothReceiveIndex1 = -1
    private val serviceConnection1 = object: ServiceConnection {
        // Runs once bindService in gattStatusReceiver2 succeeds. The disconnect receiver is
        // registered first, then the GATT handle and characteristics are looked up, notifications
        // are enabled locally and in the descriptor, and only then is the data receiver
        // registered. A null anywhere throws from !!, is logged, and leaves the later steps
        // undone, so no data receiver gets registered.
        override fun onServiceConnected(className: ComponentName, rawBinder: IBinder) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                bleService1 = (rawBinder as BLEService.LocalBinder).getService()
                //Register for system gattStatusReceiver1 events
                val gattStatusIntentFilter = IntentFilter()
                // Only disconnects are listened for here; the services event goes to
                // gattStatusReceiver2. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
                // inside this app.
                gattStatusIntentFilter.addAction("com.taiyoyuden.tysab_terminal.ACTION_GATT_DISCONNECTED")
                ContextCompat.registerReceiver(this@MainActivity, gattStatusReceiver1, gattStatusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
                //Get a reference to the GATT connection for the selected BLE device
                bluetoothGatt1 = bleService1!!.gattInstance
                //Access the GATT services and characteristics used by the Taiyo Yuden CISE air data logger
                val gattService = bluetoothGatt1!!.getService(BLEService.TY_SERVICE_UUID)!!
                bluetoothGattCharacteristicRx1 = gattService.getCharacteristic(BLEService.RX_CHARACTERISTIC_UUID)
                bluetoothGattCharacteristicTx1 = gattService.getCharacteristic(BLEService.TX_CHARACTERISTIC_UUID)
                //Enable notifications on the Rx characteristic
                bluetoothGatt1!!.setCharacteristicNotification(bluetoothGattCharacteristicRx1, true);
                //Set the update notification descriptor on the CCCD for the Rx characteristic
                val clientCharacteristicConfiguration: BluetoothGattDescriptor? = bluetoothGattCharacteristicRx1!!.getDescriptor(BLEService.CCCD);
                // Setting the value alone changes nothing on the device; writeDescriptor sends it
                // so the peripheral starts pushing Rx notifications.
                clientCharacteristicConfiguration!!.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt1!!.writeDescriptor(clientCharacteristicConfiguration)

                //Listen for incoming intents when sending data or updating parameters
                val intentFilter = IntentFilter()
                intentFilter.addAction("com.taiyoyuden.tysab_terminal.ACTION_DATA_RECEIVED")
                intentFilter.addAction(ACTION_TX_FINISHED)
                intentFilter.addAction(ACTION_TX_ERROR)
                ContextCompat.registerReceiver(this@MainActivity, messageReceiver1, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        }

        // The system calls this when the service connection is lost, not on unbindService; the
        // service is asked to disconnect before the reference is dropped.
        override fun onServiceDisconnected(classname: ComponentName) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                if (bleService1 != null) {
                    bleService1!!.disconnectDevice()
                    bleService1 = null
                }
            } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        }
    }
    /**
     * Tears down the data connection in a fixed order: data receiver, device disconnect,
     * disconnect receiver, then the GATT handle. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so each call is wrapped and
     * repeated teardowns pass. Any other exception returns before unbinding; otherwise the
     * Disconnect sound plays only if unbindService did not throw, so an unbound service gives no
     * sound.
     */
    fun serviceDestroy1() {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            try {
                unregisterReceiver(messageReceiver1)
            }
            catch (ex: IllegalArgumentException) {}
            if (bleService1 != null) {
                bleService1!!.disconnectDevice()
            }
            try {
                unregisterReceiver(gattStatusReceiver1)
            }
            catch (ex: IllegalArgumentException) {}

            if (bluetoothGatt1 != null) {
                bluetoothGatt1!!.close()
                bluetoothGatt1!!.disconnect()
                bluetoothGatt1 = null
            }
        } catch (ex: Exception) {
            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            return
        }

        try {
            unbindService(serviceConnection1)
            mySound.playAdd(mainActivity, MySound.Item.Disconnect)
        } catch (ex: Exception) {}
    }

    //ログシーケンスデータ受信処理
    //ログシーケンスデータを受信する度に呼び出される。
    //受信する度にバイト配列内の値の整合性をチェック。
    private fun vdat2str(rawDat: ByteArray?): String {
        // Each byte runs through a small state machine whose state lives in fields, so a frame may
        // span notifications. When the last two bytes, read little-endian, equal 44494, collection
        // restarts at index 0; otherwise an open frame stores the byte. The result holds only the
        // last valid frame completed in this call, or stays empty.
        var strData = "";
        try {
            rawDat?.let {
                for (i in rawDat.indices) {
                    //先頭に送信ID(44494)を検索すれば、データ列の先頭が特定でき、先頭から20byteがデータの塊となります。
                    bluetoothReceiveID1[0] = bluetoothReceiveID1[1]
                    bluetoothReceiveID1[1] = rawDat[i]
                    // Kotlin infix functions share one precedence and bind left to right, so the
                    // high term reads (b and 0x00ff) shl 8. The marker test comes before storing,
                    // so that value appearing inside a payload also restarts the frame.
                    if ((bluetoothReceiveID1[0].toInt() and 0x00ff) + (bluetoothReceiveID1[1].toInt() and 0x00ff shl 8) == 44494) {
                        bluetoothReceiveIndex1 = 0
                    } else {
                        if (bluetoothReceiveIndex1 >= 0) {
                            bluetoothReceiveBuffer1[bluetoothReceiveIndex1] = rawDat[i]
                            bluetoothReceiveIndex1++
                            if (bluetoothReceiveIndex1 >= 18) {//送信IDの2byteを除いた分
                                //XORチェックサムの計算
                                var checkSum: Byte = 0x00;
                                // Example: if byte 0 is 01, byte 1 is 05 and bytes 2 to 16 are
                                // zero, the XOR is 01 xor 05 = 04, so byte 17 must be 04 for the
                                // frame to pass.
                                for (j in 0 until 17) {
                                    checkSum = (checkSum.toInt() xor bluetoothReceiveBuffer1[j].toInt()).toByte()
                                }
                                //チェックサムが合い、データ列の先頭(ID)が1であればそれを有効なデータ列として記録
                                if ((bluetoothReceiveBuffer1[17] == checkSum) && ((bluetoothReceiveBuffer1[0].toInt() and 0x00ff) == 1)) {
                                    val id: Byte = bluetoothReceiveBuffer1[1];
                                    // Values are unsigned 16-bit little-endian in hundredths:
                                    // bytes 2A 0A give 42 + 10 × 256 = 2602, formatted as 26.02.
                                    val temp: Int = (bluetoothReceiveBuffer1[2].toInt() and 0x00ff) + (bluetoothReceiveBuffer1[3].toInt() and 0x00ff shl 8)
                                    val humi: Int = (bluetoothReceiveBuffer1[4].toInt() and 0x00ff) + (bluetoothReceiveBuffer1[5].toInt() and 0x00ff shl 8)
                                    val illu: Int = (bluetoothReceiveBuffer1[6].toInt() and 0x00ff) + (bluetoothReceiveBuffer1[7].toInt() and 0x00ff shl 8)
                                    // The line holds the id byte, three hundredth values with two
                                    // decimals, and bytes 8 and 9 as signed values, e.g. "3 26.02
                                    // 55.10 1.00 -1 4".
                                    strData = String.format("%d %.02f %.02f %.02f %d %d\n",
                                        id.toInt() and 0x00ff,
                                        (temp.toFloat() / 100.0f),
                                        (humi.toFloat() / 100.0f),
                                        (illu.toFloat() / 100.0f),
                                        (bluetoothReceiveBuffer1[8]).toInt(),
                                        (bluetoothReceiveBuffer1[9]).toInt())
                                }
                                // Resets after each 18-byte frame, valid or not, so further bytes
                                // are stored only after a new marker appears.
                                bluetoothReceiveIndex1 = -1
                            }
                        }
                    }
                }
            }
        } catch ( ex : java.lang.Exception){
            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
        }
        return strData;
    }

    /**
     * Registered with the data receiver next to the data action; TX_FINISHED is accepted and
     * ignored, TX_ERROR shows the MESSAGE extra.
     */
    val ACTION_TX_FINISHED = "com.taiyoyuden.tyapp_terminal.ACTION_TX_FINISHED"
    val ACTION_TX_ERROR = "com.taiyoyuden.tyapp_terminal.ACTION_TX_ERROR"
    /**
     * Registered in onServiceConnected of serviceConnection1. For each data broadcast it parses
     * the DATA bytes, records and announces a reading, then writes a 20-byte reply to Tx. A
     * failure while recording is logged and the reply is still sent; a null characteristic or GATT
     * makes the reply throw into the outer catch.
     */
    private var messageReceiver1: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) { //Data was received from the BLE module. Display it.
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                val action = intent.action
                val s = ByteArray(20)
                if ("com.taiyoyuden.tysab_terminal.ACTION_DATA_RECEIVED" == action) {
                    val rawDat = intent.getByteArrayExtra("DATA");
                    val log = vdat2str(rawDat)
                    if (log != ""){
                        try {
                            val tab = log.removeSuffix("\n").split(" ")
                            // Indexes 2 and 3 are the third and fourth formatted values. Each is
                            // cut to one decimal and kept in hundredths: "26.02" becomes 260.2,
                            // then 260, then 2600, shown below as 26.0.
                            val ambientTemperature: Int = (tab[2].toFloat() * 10).toInt() * 10
                            val bodyTemperature: Int = (tab[3].toFloat() * 10).toInt() * 10

                            val timestamp = Date(System.currentTimeMillis())
                            // Stamps the reading with the phone's clock at arrival and stores it
                            // through rawAdd before calling rawChanged(0).
                            rawAdd(timestamp, bodyTemperature, ambientTemperature)
                            rawChanged(0)
                            // The date uses g_dateFormat in the first configured locale; the toast
                            // shows the body value with the ambient value in parentheses, both
                            // with one decimal and the unit string.
                            val locale = ConfigurationCompat.getLocales(resources.configuration)[0]
                            val formatString = SimpleDateFormat(g_dateFormat, locale).format(timestamp)
                            val strBodyTemperature = "%.1f".format(bodyTemperature.toDouble() / 100.0) + (context?.getString(R.string.temperatureUnit))
                            val strAmbientTemperature = "%.1f".format(ambientTemperature.toDouble() / 100.0) + (context?.getString(R.string.temperatureUnit))
                            Toast.makeText(context, "$formatString\n$strBodyTemperature ($strAmbientTemperature)", Toast.LENGTH_LONG).show()
                            if (context != null) {
                                mySound.playAdd(context, MySound.Item.Add)
                            }
                        } catch (ex: Exception) {
                            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
                        }

                        // When byte 0 of the receive buffer is 1, the reply gets three fixed
                        // header bytes followed by buffer bytes 1 to 9; otherwise those stay zero.
                        // Bytes 12 to 18 are never set here and stay zero.
                        if ((bluetoothReceiveBuffer1[0].toInt() and 0x00ff) == 1) {
                            s[0] = 0xCE.toByte()
                            s[1] = 0xAD.toByte()
                            s[2] = 0x81.toByte()
                            s[3] = bluetoothReceiveBuffer1[1]
                            s[4] = bluetoothReceiveBuffer1[2]
                            s[5] = bluetoothReceiveBuffer1[3]
                            s[6] = bluetoothReceiveBuffer1[4]
                            s[7] = bluetoothReceiveBuffer1[5]
                            s[8] = bluetoothReceiveBuffer1[6]
                            s[9] = bluetoothReceiveBuffer1[7]
                            s[10] = bluetoothReceiveBuffer1[8]
                            s[11] = bluetoothReceiveBuffer1[9]
                        }
                        //XORチェックサムの計算
                        var checkSum: Byte = 0x00;
                        // The checksum covers s[2] through s[18], skipping the first two header
                        // bytes, and lands in the last byte, s[19].
                        for (i in 2..18) {
                            checkSum = (checkSum.toInt() xor s[i].toInt()).toByte()
                        }
                        s[19] = checkSum
                        bluetoothGattCharacteristicTx1!!.setValue(s)
                        bluetoothGatt1!!.writeCharacteristic(bluetoothGattCharacteristicTx1)
                    }
                } else if (ACTION_TX_FINISHED == action) {
                } else if (ACTION_TX_ERROR == action) {
                    Toast.makeText(applicationContext, intent.getStringExtra("MESSAGE"), Toast.LENGTH_SHORT).show()
                }
            } catch (ex : java.lang.Exception){ Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        }
    }


    /**
     * Registered only for the disconnect action, so the connected branch gets nothing from this
     * registration. On disconnect it tears the data connection down and, if a device is
     * registered, starts a Connect scan to reconnect.
     */
    private var gattStatusReceiver1: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                val action = intent.action
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(action));
                if ("com.taiyoyuden.tysab_terminal.ACTION_GATT_CONNECTED" == action) {
                } else if ("com.taiyoyuden.tysab_terminal.ACTION_GATT_DISCONNECTED" == action) {
                    serviceDestroy1()
                    if (mainActivity.deviceAddress != null) {
                        mainActivity.scanStart2(ScanMode.Connect)
                        Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン開始：ペアリング済みデバイスに接続"))
                    }
                }
            } catch (ex: Exception) {
                Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            }
        }
    }

    /**
     * Ten seconds between checks; with the one-minute limit below, a scan that has not connected
     * is restarted roughly 60 to 70 seconds after it began.
     */
    private val intervalPeriod: Long = 1000 * 10 //再接続のチェックを行う間隔
    private var intervalTimer: Timer
    /**
     * Starts a do-nothing timer at construction so intervalTimer is initialised and
     * stopScanRestart always has a timer to cancel. Timer(false) runs its thread as non-daemon.
     */
    init {
        val timer = Timer(false)
        timer.schedule(
            object : TimerTask(){
                override fun run() {
                    //初期状態では何もしない
                }
            },
            0,
            intervalPeriod
        )
        intervalTimer = timer
    }
    /**
     * A cancelled java.util.Timer cannot take new tasks, so each start cancels the old timer and
     * builds a new one. The task runs on the timer thread every ten seconds and, once
     * scanStartTime is at least a whole minute old, restarts the scan in the current scanMode.
     */
    private fun startScanRestart() {
        try {
            intervalTimer.cancel()
            val timer = Timer(false)
            timer.schedule(
                object : TimerTask(){
                    override fun run() {
                        //このスレッドではビューへのアクセスが出来ない。
                        if (scanStartTime != null) {
                            val date = Date()
                            // Integer division to whole minutes: 59 999 ms gives 0, 60 000 ms
                            // gives 1.
                            val diff = (date.time - scanStartTime!!.time) / 1000 / 60;//Timeはmsec単位
                            if (diff >= 1){//1分経過したらSTOPにより再接続処理
                                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン再起動"))
                                // Both run on the UI thread, since scanStop2 hides progressBar.
                                // scanStop2 cancels this timer, then scanStart2 creates a fresh
                                // timer and resets scanStartTime.
                                runOnUiThread {
                                    scanStop2()
                                    scanStart2(scanMode)
                                }
                            }
                        }
                    }
                },
                0,
                intervalPeriod
            )
            intervalTimer = timer
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }
    private fun stopScanRestart() {
        try {
            intervalTimer.cancel()
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Non-null only while a scan is running; cleared wherever the scan stops, which also disarms
     * the restart check.
     */
    var scanStartTime:Date? = null
    var bleService2: BLEService? = null
    /**
     * Set by scanStart2 and read by the scan callback and the restart task.
     */
    var scanMode: ScanMode = ScanMode.Connect
    /**
     * True while the system Bluetooth enable dialog is open, so repeated scan attempts do not open
     * it again; cleared in onActivityResult on OK.
     */
    private var processingRequestEnableBluetooth = false
    /**
     * Registered in scanStart2 for adapter state and location provider changes; any such change
     * retries bluetoothStartScanning2, which checks both itself and does nothing until the service
     * is bound.
     */
    private val hardwareStatusReceiver2: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                val action = intent.action
                if (action != null) {
                    when (action) {
                        BluetoothAdapter.ACTION_STATE_CHANGED,//Toggle on off
                                LocationManager.PROVIDERS_CHANGED_ACTION -> {//Toggle GPS_PROVIDER
                                    bluetoothStartScanning2()
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            }
        }
    }

    /**
     * Registered in scanStart2 only for the services action, so only the last branch receives
     * broadcasts from that registration. No matching service disconnects the device; a missing Rx
     * or Tx characteristic just returns and leaves the scan running. With both present it ends the
     * scan, stops the restart timer, shows the raw page and binds serviceConnection1.
     */
    private var gattStatusReceiver2: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                val action = intent.action
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(action));
                if ("com.taiyoyuden.tysab_terminal.ACTION_GATT_CONNECTED" == action) {
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("ACTION_GATT_CONNECTED"))
                } else if ("com.taiyoyuden.tysab_terminal.ACTION_GATT_DISCONNECTED" == action) {
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("ACTION_GATT_DISCONNECTED"))
                } else if (action != null) {
                    if (action.equals("com.taiyoyuden.tysab_terminal.ACTION_GATT_SERVICES")) {
                        Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("GATTサービス2"))
                        val gattService = bleService2!!.getService(BLEService.TY_SERVICE_UUID)
                        if (gattService == null) {
                            Toast.makeText(context, "Not a TaiyoYuden device", Toast.LENGTH_SHORT).show()
                            bleService2!!.disconnectDevice()
                            return
                        }
                        val RXChar = gattService.getCharacteristic(BLEService.RX_CHARACTERISTIC_UUID)
                        val TXChar = gattService.getCharacteristic(BLEService.TX_CHARACTERISTIC_UUID)
                        if (RXChar == null || TXChar == null) {
                            Toast.makeText(
                                context, getString(R.string.terminalServiceNotRunning),
                                Toast.LENGTH_SHORT).show()
                            return
                        }
                        //Scan is complete
                        bleService2!!.stopScan(bluetoothLeScanCallback2);
                        progressBar.visibility = View.GONE
                        scanStartTime = null
                        stopScanRestart()
                        viewPager.currentItem = PageNumber.Raw.value
                        val myIntent = Intent(context, BLEService::class.java)
                        // Binding leads to onServiceConnected of serviceConnection1, where
                        // notifications are enabled; the Connect sound below plays right away,
                        // before that callback.
                        bindService(myIntent, serviceConnection1, Context.BIND_AUTO_CREATE)
                        Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("serviceConnection1 : bindService"))
                        mySound.playAdd(mainActivity, MySound.Item.Connect)
                    }
                }
            } catch (ex: Exception) {
                Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            }
        }
    }

    // Code to manage ServiceConnection lifecycle.
    private val serviceConnection2: ServiceConnection = object: ServiceConnection {
        // Bound by scanStart2 once permissions pass. A failed initialiseService finishes the
        // activity; otherwise scanning begins here, since on a first bind the
        // bluetoothStartScanning2 call in scanStart2 ran while bleService2 was still null.
        override fun onServiceConnected(className: ComponentName, rawBinder: IBinder) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                bleService2 = (rawBinder as BLEService.LocalBinder).getService()
                if (!bleService2!!.initialiseService()) {
                    finish()
                } else {
                    bluetoothStartScanning2()
                }
            } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        }

        // On connection loss the scan is stopped and the progress bar, start time and restart
        // timer are reset, the same state scanStop2 leaves.
        override fun onServiceDisconnected(classname: ComponentName) {
            try {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
                if (bleService2 != null) {
                    bleService2!!.stopScan(bluetoothLeScanCallback2);
                    bleService2 = null
                    progressBar.visibility = View.GONE
                    scanStartTime = null
                    stopScanRestart()
                }
            } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
        }
    }
    //Device scan callback. Connects to the registered device, or adds found devices to the list.
    //Check that the Bluetooth device in the range of the scan is a Taiyo Yuden CISE air
    private val bluetoothLeScanCallback2 = BluetoothAdapter.LeScanCallback { device, _, _ ->
        try {
            // The work is posted to the UI thread, where scanMode, the fragment and the connect
            // call are used. In Connect mode only an exact match with the saved address connects,
            // and each repeated advertisement of it calls bluetoothConnect2 again; in AddList mode
            // a null name is skipped and names containing the fixed text go to the device page.
            runOnUiThread {
                when (scanMode) {
                    ScanMode.Connect -> {
                        if (device.address == deviceAddress) {
                            bluetoothConnect2(device.address);
                        }
                    }
                    else -> {
                        if (device.name != null) {
                            if (device.name.contains("CISE air")) {
                                deviceFragment.addDevice(device)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Connect mode returns early when BLEService reports a connection or no device is saved;
     * AddList always proceeds. The scanning service is bound only when checkPermissions2 passes;
     * otherwise a permission request is pending and its handler calls scanStart2 again. The start
     * time and restart timer are set even when binding was skipped, so the restart task retries
     * after a minute.
     */
    fun scanStart2(scanMode: ScanMode) {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (scanMode == ScanMode.Connect) {
                if (BLEService.isConnected()) {
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン開始しない：既に接続中"))
                    return;
                }
                if (mainActivity.deviceAddress == null) {
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン開始しない：デバイスが登録されていない"))
                    return;
                }
            }

            // Stored before binding, since serviceConnection2 and the scan callback read the
            // field, not the parameter.
            this.scanMode = scanMode;
            if (checkPermissions2()) {//Check permissions
                var bleServiceIntent = Intent(this, BLEService::class.java)
                bindService(bleServiceIntent, serviceConnection2, Context.BIND_AUTO_CREATE)
            }
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            registerReceiver(hardwareStatusReceiver2, intentFilter)//Register for system Bluetooth events
            ContextCompat.registerReceiver(this, gattStatusReceiver2, IntentFilter("com.taiyoyuden.tysab_terminal.ACTION_GATT_SERVICES"), ContextCompat.RECEIVER_NOT_EXPORTED)
            bluetoothStartScanning2()
            when (this.scanMode) {
                ScanMode.Connect -> {
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン開始：ペアリング済みデバイスに接続"))
                }
                else -> {
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("スキャン開始：リストに追加"))
                }
            }
            scanStartTime = Date()
            startScanRestart()
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Unregisters both scan receivers, tolerating ones never registered, and, if the scanning
     * service is bound, stops the scan, hides the progress bar, clears scanStartTime and cancels
     * the restart timer. It does not unbind serviceConnection2.
     */
    fun scanStop2() {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            try {
                unregisterReceiver(hardwareStatusReceiver2)
            }
            catch (ex: IllegalArgumentException) {}
            try {
                unregisterReceiver(gattStatusReceiver2)
            }
            catch (ex: IllegalArgumentException) {}
            if (bleService2 != null) {
                bleService2!!.stopScan(bluetoothLeScanCallback2);
                progressBar.visibility = View.GONE
                scanStartTime = null
                stopScanRestart()
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Called from onDestroy: receivers are unregistered, the restart timer is cancelled in every
     * case, and only a bound service has its scan stopped and is unbound.
     */
    private fun serviceDestroy2() {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            try {
                unregisterReceiver(hardwareStatusReceiver2)
            }
            catch (ex: IllegalArgumentException) {}
            try {
                unregisterReceiver(gattStatusReceiver2)
            }
            catch (ex: IllegalArgumentException) {}
            // The restart timer runs from construction on, bound or not.
            stopScanRestart()
            if (bleService2 != null) {
                bleService2!!.stopScan(bluetoothLeScanCallback2);
                progressBar.visibility = View.GONE
                scanStartTime = null
                unbindService(serviceConnection2)
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Scanning starts only when the service is bound, Bluetooth is on and a location provider is
     * on. The && short-circuits, so with Bluetooth off location is not checked; either check may
     * open a dialog, and scanning is retried later by onServiceConnected, hardwareStatusReceiver2
     * or the location dialog's negative button.
     */
    fun bluetoothStartScanning2() {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (bleService2 != null){
                if (isBluetoothEnabled2() && isLocationEnabled2()) {
                    bleService2!!.startScan(bluetoothLeScanCallback2);
                }
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    /**
     * Saves the address only when connectToDevice reports success, so later Connect scans and
     * reconnects target that address. A null bleService2 throws from !! and is logged.
     */
    fun bluetoothConnect2(deviceAddress: String) {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (bleService2!!.connectToDevice(deviceAddress)) {
                mainActivity.deviceAddress = deviceAddress
            }
        } catch (ex: Exception) { Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message)) }
    }

    // Check permissions
    private fun checkPermissions2(): Boolean {
        // Below Android 12 it returns true. From Android 12 a missing BLUETOOTH_CONNECT triggers a
        // request and returns false; BLUETOOTH_SCAN is not checked here. An exception also returns
        // false, which skips binding in scanStart2.
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (applicationContext == null || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERMISSION_REQUEST_BLUETOOTH_CONNECT)
                    Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("return false1"))
                    return false;
                }
            }
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("return true"))
            return true;
        } catch (ex: Exception) {
            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("return false2"))
            return false;
        }
    }
    /**
     * Returns false while an enable dialog is pending. If the adapter is off it opens the system
     * enable dialog, sets the flag and returns false; onActivityResult then clears the flag or
     * finishes the activity. getDefaultAdapter returns null on hardware without Bluetooth, which
     * throws here and yields false.
     */
    private fun isBluetoothEnabled2(): Boolean {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (processingRequestEnableBluetooth) {
                Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("既にBluetoothをONにするダイアログを表示中"))
                return false
            }
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (!bluetoothAdapter.isEnabled) {
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
                processingRequestEnableBluetooth = true
                return false
            }
            return true
        } catch (ex: Exception) {
            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            return false
        }
    }
    /**
     * From Android 6 on, scanning here needs the GPS or network provider on; with both off it
     * shows a dialog and returns false. The positive button opens location settings; the negative
     * one retries bluetoothStartScanning2, which shows the dialog again while both stay off.
     */
    private fun isLocationEnabled2(): Boolean {
        try {
            Log.d("◆" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink("☎"))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                if (!gpsEnabled && !networkEnabled) {
                    AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.locationServicesRequired))
                        .setPositiveButton(getString(R.string.positiveButton), object: DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
                            }
                        })
                        .setNegativeButton(getString(R.string.negativeButton), object: DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.dismiss();
                                bluetoothStartScanning2();
                            }
                        })
                        .show()
                    return false
                }
            }
            return true
        } catch (ex: Exception) {
            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), withLink(ex.message))
            return false
        }
    }

    /**
     * Request codes tell results apart in onActivityResult and onRequestPermissionsResult;
     * PERMISSION_REQUEST_BLUETOOTH_CONNECT is shared by the onCreate and checkPermissions2
     * requests. REQUEST_ENABLE_BT_DENIED is the action of the result intent set when enabling
     * Bluetooth is cancelled.
     */
    val REQUEST_ENABLE_BT_DENIED = "jp.co.quavotra.ciseair.BLUETOOTH_DENIED"
    val PERMISSION_REQUEST_BLUETOOTH_CONNECT = 0
    val REQUEST_ENABLE_BLUETOOTH = 1
    val REQUEST_OPEN_TERMINAL = 2
    val REQUEST_ENABLE_LOCATION = 3
}
