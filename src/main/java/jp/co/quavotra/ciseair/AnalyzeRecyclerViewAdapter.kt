/*
 * Shows one list row per Analyze record in a RecyclerView, with a time-range label, a sample count
 * and temperature statistics. The statistics are stored as whole hundredths and are divided by 100
 * before formatting. All four statistics are joined into the maximum TextView, and the other three
 * statistic views are emptied. Any exception thrown while binding a row is caught and logged, so
 * one bad record does not stop the list from drawing.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AnalyzeRecyclerViewAdapter(
    private val context: Context,
    private val analyzeList: List<Analyze>) :
    RecyclerView.Adapter<AnalyzeRecyclerViewAdapter.AnalyzeRecyclerViewHolder>() {

    /**
     * Looks up the six row TextViews once per inflated view, so later binds do not search the
     * layout again.
     */
    class AnalyzeRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val time: TextView = view.findViewById(R.id.time)
        val quantity: TextView = view.findViewById(R.id.quantity)
        val maximum: TextView = view.findViewById(R.id.maximum)
        val minimum: TextView = view.findViewById(R.id.minimum)
        val mean: TextView = view.findViewById(R.id.mean)
        val standardDeviation: TextView = view.findViewById(R.id.standardDeviation)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AnalyzeRecyclerViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.list_analyze, viewGroup, false)
        val analyzeRecyclerViewHolder = AnalyzeRecyclerViewHolder(view)
        // Turns off motion-event splitting on the parent, so touches are not split across several
        // rows at the same time.
        viewGroup.isMotionEventSplittingEnabled = false

        return analyzeRecyclerViewHolder

    }

    override fun getItemCount(): Int {

        return analyzeList.size

    }

    override fun onBindViewHolder(holder: AnalyzeRecyclerViewHolder, position: Int) {

        try {

            // Turns a slot index into its label: 0 to 23 give the range00 to range23 strings, 24
            // gives the whole-day string, and any other value gives "-".
            val getTime: (Int) -> String = { n ->

                when (n) {
                    0 -> context.resources.getString(R.string.range00)
                    1 -> context.resources.getString(R.string.range01)
                    2 -> context.resources.getString(R.string.range02)
                    3 -> context.resources.getString(R.string.range03)
                    4 -> context.resources.getString(R.string.range04)
                    5 -> context.resources.getString(R.string.range05)
                    6 -> context.resources.getString(R.string.range06)
                    7 -> context.resources.getString(R.string.range07)
                    8 -> context.resources.getString(R.string.range08)
                    9 -> context.resources.getString(R.string.range09)
                    10 -> context.resources.getString(R.string.range10)
                    11 -> context.resources.getString(R.string.range11)
                    12 -> context.resources.getString(R.string.range12)
                    13 -> context.resources.getString(R.string.range13)
                    14 -> context.resources.getString(R.string.range14)
                    15 -> context.resources.getString(R.string.range15)
                    16 -> context.resources.getString(R.string.range16)
                    17 -> context.resources.getString(R.string.range17)
                    18 -> context.resources.getString(R.string.range18)
                    19 -> context.resources.getString(R.string.range19)
                    20 -> context.resources.getString(R.string.range20)
                    21 -> context.resources.getString(R.string.range21)
                    22 -> context.resources.getString(R.string.range22)
                    23 -> context.resources.getString(R.string.range23)
                    24 -> context.resources.getString(R.string._24Hours)
                    else -> "-"
                }
            }

            holder.time.text = getTime(this.analyzeList[position].time)

            holder.quantity.text = "${context.getString(R.string.quantity)}${this.analyzeList[position].quantity}"

            // A quantity of zero leaves all four statistics as empty strings, so only the time
            // label and the count are shown.
            val isValue = this.analyzeList[position].quantity != 0

            val temperatureUnit = context.getString(R.string.temperatureUnit)

            // Nullable values show "-". For example, a maximum of 2534 is formatted as 25.3
            // followed by the temperature unit.
            val maximum = if (isValue) "${context.getString(R.string.maximum)} ${this.analyzeList[position].maximum?.run { "${"%.1f".format(this / 100.0)}${temperatureUnit}" } ?: "-"}" else ""

            val minimum = if (isValue) "${context.getString(R.string.minimum)} ${this.analyzeList[position].minimum?.run { "${"%.1f".format(this / 100.0)}${temperatureUnit}" } ?: "-"}" else ""

            // The mean and the standard deviation keep two decimals, so a mean of 2150 is shown as
            // 21.50.
            val mean = if (isValue) "${context.getString(R.string.mean)} ${this.analyzeList[position].mean?.run { "${"%.2f".format(this / 100.0)}${temperatureUnit}" } ?: "-"}" else ""

            // The standard deviation is the only statistic shown without the temperature unit.
            val standardDeviation = if (isValue) "${context.getString(R.string.standardDeviation)} ${this.analyzeList[position].standardDeviation?.run { "%.2f".format(this / 100.0) } ?: "-"}" else ""

            // All four statistics are shown on a single line in the maximum view
            holder.maximum.text = "$maximum   $minimum   $mean   $standardDeviation"

            // These views are set to null on every bind, so a recycled view holder never keeps
            // text from an earlier row.
            holder.minimum.text = null

            holder.mean.text = null

            holder.standardDeviation.text = null

        } catch (e: Exception) {

            // The log tag is the current wall-clock time to the millisecond, so each entry can be
            // placed in order.
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}", e.message.withLink())

        }

    }
}
