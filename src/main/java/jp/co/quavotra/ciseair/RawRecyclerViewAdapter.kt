/*
 * Binds stored readings to list rows and handles a row's touch highlight and long-press deletion.
 * Each row shows the number, the date and time, and both temperatures in degrees with one decimal.
 * The body temperature is coloured by its distance from the mean and standard deviation held at
 * index 24 of AnalyzeFragment.analyzeList1. A long press on a reading less than an hour old asks
 * for confirmation, then calls rawDelete and rawChanged, which recompute the analyses and refresh
 * this list; older readings only get a notice.
 */
package jp.co.quavotra.ciseair

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * rawList is the same collection handed to the Realm base adapter; with autoUpdate true, the base
 * adapter follows changes to that collection.
 */
class RawRecyclerViewAdapter(private val context: Context, private var rawList: OrderedRealmCollection<Raw>?, private val autoUpdate: Boolean) : RealmRecyclerViewAdapter<Raw, RawRecyclerViewAdapter.RawRecyclerViewHolder>(rawList, autoUpdate) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RawRecyclerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_raw, viewGroup, false)
        val rawRecyclerViewHolder = RawRecyclerViewHolder(view)
        // Stops the parent from splitting touches, so two rows cannot be highlighted or
        // long-pressed at once.
        viewGroup.isMotionEventSplittingEnabled = false
        rawRecyclerViewHolder.itemView.setOnTouchListener { v, motionEvent ->
            try {
                if (motionEvent.action == MotionEvent.ACTION_DOWN) v.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorSelect))
                if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) v.setBackgroundColor(Color.TRANSPARENT)
            } catch (e: Exception) {
                val message = withLink(e.message)
                val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
                Log.e("★$timeString", message)
            }
            // Returning false lets the event go on to the click and long-click handling after the
            // highlight is set.
            false
        }
        rawRecyclerViewHolder.itemView.setOnClickListener {
        }
        rawRecyclerViewHolder.itemView.setOnLongClickListener {
            try {
                // Captured now and reused in the dialog callback; rawDelete indexes rawReadAll's
                // newest-first order, so this picks the same record only when the adapter's
                // collection is in that order.
                val position = rawRecyclerViewHolder.adapterPosition
                // A missing item or date throws here and is caught below, so no dialog appears.
                val dateTime = rawList?.get(position)?.dateTime!!
                // Age is cut to whole hours by integer division: 59 minutes 59 seconds gives 0 and
                // allows deletion, while 60 minutes gives 1.
                val longDateTime = SimpleDateFormat(g_dateFormat).format(dateTime)
                // Records older than one hour cannot be deleted
                if ((System.currentTimeMillis() - dateTime.time).div(1000).div(60).div(60) >= 1L) AlertDialog.Builder(it.context).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(it.resources.getString(R.string.undeliteable)).setPositiveButton(R.string.positiveButton) { _, _ -> }.show() else AlertDialog.Builder(it.context).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(it.resources.getString(R.string.confirmDeletion) + "\n" + longDateTime).setPositiveButton(R.string.positiveButton) { _, _ ->
                    rawDelete(position)
                    // Runs after the delete, so the analyses and the scroll target reflect the
                    // shortened list.
                    rawChanged(position)
                }.setNegativeButton(R.string.negativeButton) { _, _ -> }.show()
            } catch (e: Exception) {
                val message = withLink(e.message)
                val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
                Log.e("★$timeString", message)
            }
            // Returning true consumes the long press, so no click follows it.
            true
        }
        return rawRecyclerViewHolder
    }

    override fun getItemCount(): Int {
        // A null collection shows no rows.
        return rawList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RawRecyclerViewHolder, position: Int) {
        try {
            val raw = rawList?.get(position) ?: return
            var color = R.color.colorTemperatureNormal
            // Index 24 supplies the thresholds; while its mean is null, every row keeps the normal
            // colour.
            val mean = AnalyzeFragment.analyzeList1[24].mean
            if (mean != null) {
                // Requires the standard deviation to be set whenever the mean is.
                val sd = AnalyzeFragment.analyzeList1[24].standardDeviation!!
                val sdLevel2 = sd * 2
                val sdLevel3 = sd * 3
                val temperature = raw.bodyTemperature

                // Hot and cold are tested first, so a reading beyond three deviations is not
                // labelled warm or cool; e.g. mean 3650 and deviation 20 give hot above 3710, warm
                // above 3690, cold below 3590 and cool below 3610.
                color = when {
                    temperature > mean + sdLevel3 -> R.color.colorTemperatureHot
                    temperature > mean + sdLevel2 -> R.color.colorTemperatureWarm
                    temperature < mean - sdLevel3 -> R.color.colorTemperatureCold
                    temperature < mean - sdLevel2 -> R.color.colorTemperatureCool
                    else -> R.color.colorTemperatureNormal
                }
            }
            holder.itemView.findViewById<TextView>(R.id.number).text = "${context.getString(R.string.number)} ${raw.number}"
            holder.itemView.findViewById<TextView>(R.id.number).setTextColor(ContextCompat.getColor(context, R.color.colorTemperatureNormal))
            holder.itemView.findViewById<TextView>(R.id.dateTime).text = SimpleDateFormat(g_dateFormat).format(raw.dateTime)
            holder.itemView.findViewById<TextView>(R.id.dateTime).setTextColor(ContextCompat.getColor(context, R.color.colorTemperatureNormal))
            // Hundredths become degrees: 3657 becomes 36.57 and shows as 36.6 before the unit,
            // with the default locale's decimal separator.
            holder.itemView.findViewById<TextView>(R.id.bodyTemperature).text = "%.1f".format(raw.bodyTemperature.toDouble().div(100)) + context.getString(R.string.temperatureUnit)
            holder.itemView.findViewById<TextView>(R.id.bodyTemperature).setTextColor(ContextCompat.getColor(context, color))
            holder.itemView.findViewById<TextView>(R.id.ambientTemperature).text = "${context.getString(R.string.ambientTemperature)} ${"%.1f".format(raw.ambientTemperature.toDouble().div(100))}${context.getString(R.string.temperatureUnit)}"
            holder.itemView.findViewById<TextView>(R.id.ambientTemperature).setTextColor(ContextCompat.getColor(context, R.color.colorTemperatureNormal))
        } catch (e: Exception) {
            val message = withLink(e.message)
            val timeString = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            Log.e("★$timeString", message)
        }
    }

    /**
     * Looks up the row's four text views once, when the holder is created.
     */
    class RawRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val number: TextView = view.findViewById(R.id.number)

        val dateTime: TextView = view.findViewById(R.id.dateTime)

        val bodyTemperature: TextView = view.findViewById(R.id.bodyTemperature)

        val ambientTemperature: TextView = view.findViewById(R.id.ambientTemperature)
    }
}
