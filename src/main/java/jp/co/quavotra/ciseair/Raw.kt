/*
 * Stores temperature readings in Realm, keeps their display numbers running without gaps as
 * readings are added and removed, and builds the hourly and second analyses from the stored set.
 * rawInitialize must run before any other function here, because the lazy realm field opens the
 * default instance on first access, using whatever default configuration is set at that moment.
 * Adds and deletes run as transactions on that one shared instance. rawChanged then recomputes
 * both analyses, pushes them into AnalyzeFragment and refreshes the lists and charts. Each
 * function catches its own exceptions and only logs them under a star-and-time tag.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Pattern used when a reading's date and time is shown in the list row and in the deletion dialog.
 */
const val g_dateFormat = "yyyy/MM/dd HH:mm:ss"

/**
 * One reading. Temperatures are in hundredths of a degree; number runs from 1, oldest first.
 */
open class Raw : RealmObject() {
    /**
     * Set to a random UUID string in rawAdd; number, not id, gives the order.
     */
    @PrimaryKey
    var id: String = ""
    /**
     * Kept contiguous: rawAdd assigns the count including the new record, and rawDelete renumbers
     * what remains.
     */
    var number: Int = 0
    var dateTime: Date = Date()
    var bodyTemperature: Int = 0
    var ambientTemperature: Int = 0
}

/**
 * Realm instances are thread-confined, so this one belongs to whichever thread first touches it,
 * and every function here must be called from that thread.
 */
private val realm: Realm by lazy {Realm.getDefaultInstance()}

fun rawInitialize(context: Context) {
    try {
        Realm.init(context)
        // Any schema change wipes all stored readings instead of migrating them.
        val configuration = RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build()
        Realm.setDefaultConfiguration(configuration)
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
}

fun rawDelete(position: Int) {
    try {
        // Reading, deleting and renumbering share one transaction, so no other reader sees a gap
        // in the numbers.
        realm.executeTransaction {
            val rawList = rawReadAll()
            rawList.deleteFromRealm(position)
            // Counts down from the size left after deletion along the newest-first order, so the
            // oldest gets 1; e.g. numbers 3,2,1 with position 0 deleted become 2,1.
            var number = rawList.size
            for (raw in rawList) raw.number = number--
        }
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
}

fun rawDeleteAll() {
    try {
        realm.executeTransaction {
            it.deleteAll()
        }
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
}

fun rawAdd(dateTime: Date, bodyTemperature: Int, ambientTemperature: Int) {
    try {
        realm.executeTransaction {
            val raw = it.createObject(Raw::class.java, UUID.randomUUID().toString())
            // The count is taken after createObject, so it includes the new record: the first
            // reading gets 1, the fifth gets 5.
            raw.number = it.where(Raw::class.java).count().toInt()
            raw.dateTime = dateTime
            raw.bodyTemperature = bodyTemperature
            raw.ambientTemperature = ambientTemperature
        }
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
}

fun rawReadAll(): RealmResults<Raw> {
    // Highest number first, so position 0 is the newest reading; rawDelete's position indexes this
    // order.
    val rawList = realm.where(Raw::class.java).findAll().sort("number", Sort.DESCENDING)
    return rawList
}

fun rawAnalyze1(): MutableList<Analyze> {
    val analyzeList: MutableList<Analyze> = mutableListOf()
    try {
        val rawList = realm.where(Raw::class.java).findAll()
        // The range 0..24 is inclusive, giving 25 entries; the list adapter reads index 24 for its
        // colour thresholds.
        for (hour in 0..24) {
            val analyze = toAnalyze1(rawList, hour)
            analyzeList.add(analyze)
        }
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
    // After an exception this holds only the entries built before it.
    return analyzeList
}

fun rawAnalyze2(): Map<Int, Double>? {
    var analyzeList: Map<Int, Double>? = mutableMapOf()
    try {
        val rawList = realm.where(Raw::class.java).findAll()
        analyzeList = toAnalyze2(rawList)
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
    // Stays the empty map if the query or toAnalyze2 throws before the assignment.
    return analyzeList
}

fun rawChanged(position: Int) {
    try {
        val newAnalyze = rawAnalyze1()
        // Copies element by element into the existing list object, so anything holding that object
        // sees the new values; only the old list's indices are visited.
        for ((index, analyze) in AnalyzeFragment.analyzeList1.withIndex()) AnalyzeFragment.analyzeList1[index] = newAnalyze[index]
        AnalyzeFragment.analyzeList2 = rawAnalyze2()
        // The analyses are updated before the adapters are notified, so rebinding rows picks up
        // the new mean and standard deviation.
        RawFragment.scrollToPosition(position)
        val rawRecyclerView = mainActivity.findViewById<RecyclerViewWithEmpty>(R.id.rawRecyclerView)
        rawRecyclerView.adapter?.notifyDataSetChanged()
        val analyzeRecyclerView = mainActivity.findViewById<RecyclerView>(R.id.analyzeRecyclerView)
        analyzeRecyclerView.adapter?.notifyDataSetChanged()
        MyChartView1.refreshMyChartView1()
        MyChartView2.refreshMyChartView2()
    } catch (e: Exception) {
        val message = withLink(e.message)
        val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        Log.e("★$timeString", message)
    }
}

fun rawRelease() {
}
