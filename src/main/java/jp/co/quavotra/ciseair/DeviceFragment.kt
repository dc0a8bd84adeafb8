/*
 * Screen listing nearby devices found by a Bluetooth scan. onViewCreated puts a new list and
 * adapter into the companion, where refreshRecyclerViewDevice and addDevice can reach them.
 * onResume empties the list, calls mainActivity.serviceDestroy1 and schedules scanStart2 in
 * AddList mode three seconds later. onPause cancels a scan start that has not yet run and calls
 * scanStop2 only while BLEService reports a scan in progress. Each result passed to addDevice
 * appends one row, and duplicates are skipped.
 */
package jp.co.quavotra.ciseair

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * [Fragment] subclass.
 */
class DeviceFragment : Fragment() {

    /**
     * A no-argument Handler posts to the looper of the thread that creates the fragment, so the
     * delayed scan start runs on that thread.
     */
    private var handler = Handler()
    private var runnableFunction : Runnable = Runnable {
        mainActivity.scanStart2(MainActivity.ScanMode.AddList)
    }

    /**
     * Companion fields are shared by every instance and are lateinit, so any access before
     * onViewCreated throws. refreshRecyclerViewDevice catches that and only logs it.
     */
    companion object {
        lateinit var deviceList : MutableList<Device>  //デバイスリスト
        lateinit var recyclerViewDeviceAdapter: DeviceRecyclerViewAdapter //デバイスリスト（RecyclerView用）

        /**
         * デバイスリスト再表示
         */
        fun refreshRecyclerViewDevice() {
            try {
                recyclerViewDeviceAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                log_e(e.message.withLink())
            }
        }
    }

    /**
     * 画面生成
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        try {
            log_d("☎".withLink())
            return inflater.inflate(R.layout.fragment_device, container, false)
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
        return null
    }

    /**
     * 画面Viewの生成
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            log_d("☎".withLink())
            super.onViewCreated(view, savedInstanceState)
            /*
             * RecyclerView リフレッシュ処理
             */
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.let {
                // Swiping only empties the list and hides the spinner at once. Rows return only as
                // addDevice receives new results.
                it.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
                    clearDeviceList()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.let {
                        it.isRefreshing = false
                    }
                })
            }

            /*
             * デバイスRecyclerView処理
             */
            // リストを初期化
            deviceList = mutableListOf()
            // サイズ固定の設定
            requireView().findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView).setHasFixedSize(true)
            // アダプター処理
            recyclerViewDeviceAdapter = DeviceRecyclerViewAdapter(view.context, deviceList)
            requireView().findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView).adapter =
                recyclerViewDeviceAdapter
            // レイアウトマネージャー
            requireView().findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView).layoutManager =
                LinearLayoutManager(view.context)
            // 空表示
            val emptyView = requireView().findViewById<View>(R.id.included_empty_view2)
                .findViewById<TextView>(R.id.empty_text_view)
            emptyView.text = getString(R.string.emptyDevice)
            requireView().findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView).emptyView = emptyView
            // 罫線を設定
            requireView().findViewById<RecyclerViewWithEmpty>(R.id.deviceRecyclerView).addItemDecoration(
                DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    private fun runnableStart() {
        // The 3000 ms delay is the three seconds between resuming and the scan start.
        handler.postDelayed(runnableFunction, 3000L)
    }

    private fun runnableStop() {
        // This removes only a start that is still pending. If the fragment pauses within three
        // seconds of resuming, no scan begins.
        handler.removeCallbacks(runnableFunction)
    }

    /**
     * 画面表示復帰
     */
    override fun onResume() {
        try {
            log_d("☎".withLink())
            super.onResume()
            mainActivity.selectBottomNavigationViewItem(MainActivity.PageNumber.Device)

            // The list is emptied before the new scan is scheduled, so it shows only devices found
            // after this resume.
            clearDeviceList()

            //Cisea接続解除
            mainActivity.serviceDestroy1()
            //3秒後にスキャン開始
            runnableStart()
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    /**
     * 画面表示切替
     */
    override fun onPause() {
        try {
            log_d("☎".withLink())
            super.onPause()
            runnableStop()
            // When no scan is running, the method returns before clearing the list. onResume
            // clears it again before the next scan.
            if (!BLEService.isScanning()) {
                log_d("スキャン停止しない：スキャン中ではない".withLink())
                return
            }
            //スキャン停止
            mainActivity.scanStop2()
            //デバイスリスト初期化
            clearDeviceList()
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    /**
     * Both failure points are caught here: an uninitialised list, or a refresh before the adapter
     * exists.
     */
    private fun clearDeviceList() {
        try {
            deviceList.clear()
            refreshRecyclerViewDevice()
        } catch (e: Exception){
            log_e(e.message.withLink())
        }
    }

    /**
     * デバイスリストに追加
     */
    fun addDevice(device: BluetoothDevice) {
        try {
            // A null device name fails Device's non-null parameter check. The exception is logged
            // and the device is not added.
            val localDevice = Device(device.name, device.address)
            // Device is a data class, so contains compares name and address. For example, a second
            // result for "Sensor" at the same address adds no row, while the same address reported
            // under a different name adds one.
            if (!deviceList.contains(localDevice)) {
                deviceList.add(localDevice)
                refreshRecyclerViewDevice()
            }
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }
}
