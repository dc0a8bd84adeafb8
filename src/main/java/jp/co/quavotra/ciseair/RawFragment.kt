/*
 * Shows the stored readings on the readings page and, while that page stays shown, starts scanning
 * and connecting after three seconds. onViewCreated fills a RecyclerViewWithEmpty from rawReadAll
 * once, and its empty text shows while there are no rows. onResume selects the matching
 * bottom-navigation item and posts the delayed scan. onPause cancels the post and stops a scan
 * that is still running without a connection. Every step is wrapped, so a failure is logged rather
 * than thrown.
 */
package jp.co.quavotra.ciseair

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

class RawFragment : Fragment() {

    companion object {
        /**
         * 測定値リストを指定位置までスクロール
         */
        fun scrollToPosition(position: Int) {
            try {
                mainActivity.findViewById<RecyclerViewWithEmpty>(R.id.rawRecyclerView).scrollToPosition(position)
            } catch (e: Exception) {
                log_e(e.message.withLink())
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment, the main one here, so
     * the scan start runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Runs 3 seconds after onResume unless onPause removes it first.
     */
    private val runnableFunction = Runnable {
        mainActivity.scanStart2(MainActivity.ScanMode.Connect)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            log_d("☎".withLink())
            return inflater.inflate(R.layout.fragment_raw, container, false)
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
        // With a null view the fragment shows nothing, and onViewCreated is not called.
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            log_d("☎".withLink())
            super.onViewCreated(view, savedInstanceState)
            val emptyView = requireView().findViewById<View>(R.id.included_empty_view1)
                .findViewById<TextView>(R.id.empty_text_view)
            emptyView.text = getString(R.string.emptyRaw)
            // The empty view is set before the adapter, which applies it right away.
            requireView().findViewById<RecyclerViewWithEmpty>(R.id.rawRecyclerView).apply {
                this.emptyView = emptyView
                // The list is a snapshot of rawReadAll taken when the view is made.
                adapter = RawRecyclerViewAdapter(view.context, rawReadAll(), true)
                layoutManager = LinearLayoutManager(view.context)
                addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
            }
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    override fun onResume() {
        try {
            log_d("☎".withLink())
            super.onResume()
            mainActivity.selectBottomNavigationViewItem(MainActivity.PageNumber.Raw)
            // 測定値ページが表示されたら3秒後からスキャン&接続
            handler.postDelayed(runnableFunction, 3000)
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    override fun onPause() {
        try {
            log_d("☎".withLink())
            super.onPause()
            // The pending post is removed first, so leaving the page within three seconds never
            // starts a scan.
            handler.removeCallbacks(runnableFunction)
            // 接続済み、またはスキャン中でなければスキャンを停止しない
            if (BLEService.isConnected() || !BLEService.isScanning()) return
            mainActivity.scanStop2()
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }
}
