/*
 * Shows the analysis page and starts a Bluetooth scan and connect three seconds after the page
 * resumes. onViewCreated computes the hourly statistics and the density window, stores them in
 * companion fields, and binds the hourly list to a RecyclerView. onResume posts the delayed scan
 * runnable, and onPause removes it. If no connection exists, onPause also stops a scan that is
 * still running. Each lifecycle method logs and swallows its exceptions.
 */
package jp.co.quavotra.ciseair

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AnalyzeFragment : Fragment() {

    companion object {
        /**
         * The companion fields are shared by every instance and read from outside the fragment.
         * Reading a lateinit field before onViewCreated has assigned it throws.
         */
        lateinit var analyzeList1: MutableList<Analyze>
        var analyzeList2: Map<Int, Double>? = null
        lateinit var recyclerViewAnalyzeAdapter: AnalyzeRecyclerViewAdapter
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment, so the delayed
     * runnable runs on that thread.
     */
    private val handler = Handler()
    private val runnableFunction = Runnable {
        mainActivity.scanStart2(MainActivity.ScanMode.Connect)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            Log.d(
                    "◆${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    "☎".withLink()
            )
            return inflater.inflate(R.layout.fragment_analyze, container, false)
        } catch (e: Exception) {
            Log.e(
                    "★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    e.message.withLink()
            )
        }

        // Reached only when inflation throws, which leaves the fragment without a view.
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            Log.d(
                    "◆${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    "☎".withLink()
            )
            super.onViewCreated(view, savedInstanceState)

            // analyzeList1 is assigned before analyzeList2 so that code reading it through the
            // companion, such as toAnalyze2, sees the new list.
            analyzeList1 = rawAnalyze1()
            analyzeList2 = rawAnalyze2()

            // 分析結果リスト作成による分析結果の表示
            requireView().findViewById<RecyclerView>(R.id.analyzeRecyclerView).setHasFixedSize(true)
            // The adapter receives the same list object that is stored in analyzeList1.
            recyclerViewAnalyzeAdapter = AnalyzeRecyclerViewAdapter(view.context, analyzeList1)

            requireView().findViewById<RecyclerView>(R.id.analyzeRecyclerView).apply {
                adapter = recyclerViewAnalyzeAdapter
                layoutManager = LinearLayoutManager(view.context)
                addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
            }
        } catch (e: Exception) {
            Log.e(
                    "★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    e.message.withLink()
            )
        }
    }

    private fun runnableStart() {
        // Each resume queues another post. removeCallbacks in runnableStop clears all pending
        // posts of this runnable.
        handler.postDelayed(runnableFunction, 3000)
    }

    private fun runnableStop() {
        handler.removeCallbacks(runnableFunction)
    }

    override fun onResume() {
        try {
            Log.d(
                    "◆${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    "☎".withLink()
            )
            super.onResume()

            mainActivity.selectBottomNavigationViewItem(
                    MainActivity.PageNumber.Analyze
            )

            // 分析ページが表示されたら3秒後からスキャン&接続したい
            runnableStart()
        } catch (e: Exception) {
            Log.e(
                    "★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    e.message.withLink()
            )
        }
    }

    override fun onPause() {
        try {
            Log.d(
                    "◆${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    "☎".withLink()
            )
            // The pending runnable is removed first, so a scan cannot start after the page has
            // been left.
            super.onPause()

            // 非同期で接続スタートしかけているかもしれないので、このタイミングで一応ストップさせておく
            runnableStop()

            // 接続済みだったらスキャンを停止しない
            if (BLEService.isConnected()) {
                Log.d(
                        "◆${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                        "スキャン停止しない：既に接続済みなので停止しているはず".withLink()
                )
                return
            }

            // 接続済みでなくてもスキャン中の場合はスキャンを停止する
            if (!BLEService.isScanning()) {
                Log.d(
                        "◆${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                        "スキャン停止しない：スキャン中ではない".withLink()
                )
                return
            }

            // Reached only when there is no connection and a scan is in progress.
            mainActivity.scanStop2()
        } catch (e: Exception) {
            Log.e(
                    "★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                    e.message.withLink()
            )
        }
    }
}
