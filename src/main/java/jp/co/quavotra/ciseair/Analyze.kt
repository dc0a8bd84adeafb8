/*
 * Computes summary statistics and a normal-curve window from recorded body temperatures.
 * toAnalyze1 filters Raw records to one hour of the day, or takes all of them when hour is 24 or
 * more, and returns the count, extremes, mean, population standard deviation and mean ±2 and ±3 SD
 * bands as truncated Ints. toAnalyze2 reads entry 24 of AnalyzeFragment.analyzeList1, so that list
 * must already be assigned. Both functions log any exception and return their default result.
 */
package jp.co.quavotra.ciseair

import android.util.Log
import io.realm.RealmResults
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.apache.commons.math3.distribution.NormalDistribution

data class Analyze(
        val time: Int = 0,
        val quantity: Int = 0,
        val maximum: Int? = null,
        val minimum: Int? = null,
        val mean: Int? = null,
        val standardDeviation: Int? = null,
        val meanPlus3SD: Int? = null,
        val meanPlus2SD: Int? = null,
        val meanMinus2SD: Int? = null,
        val meanMinus3SD: Int? = null
)

fun toAnalyze1(raws: RealmResults<Raw>, hour: Int): Analyze {
    var analyze = Analyze()

    try {
        val calendar = Calendar.getInstance()
        // The Calendar instance is reused for every record, so each call to get reads the hour of
        // the dateTime that was just assigned.
        val tempList1 = if (hour < 24) raws.filter { calendar.time = it.dateTime; calendar.get(Calendar.HOUR_OF_DAY) == hour } else raws
        val tempList2 = tempList1.map { it.bodyTemperature }
        var deviation = BigDecimal(0)
        var mean = BigDecimal(0)

        if (tempList2.isNotEmpty()) {
            mean = BigDecimal(tempList2.average())
            tempList2.forEach {
                deviation += BigDecimal(it).minus(mean).pow(2)
            }
            // 分散の平方根で標準偏差を求める
            deviation = BigDecimal(Math.sqrt(deviation.div(BigDecimal(tempList2.size)).toDouble()))
        }

        // toInt truncates, so the example gives 8 for the standard deviation and 3684 for
        // meanPlus3SD (3660 + 24.56). An empty list leaves every statistic null and quantity 0.
        analyze = Analyze(
                time = hour,
                quantity = tempList2.size,
                maximum = if (tempList2.isNotEmpty()) tempList2.max() else null,
                minimum = if (tempList2.isNotEmpty()) tempList2.min() else null,
                mean = if (tempList2.isNotEmpty()) mean.toInt() else null,
                standardDeviation = if (tempList2.isNotEmpty()) deviation.toInt() else null,
                meanPlus3SD = if (tempList2.isNotEmpty()) (mean + deviation * BigDecimal(3)).toInt() else null,
                meanPlus2SD = if (tempList2.isNotEmpty()) (mean + deviation * BigDecimal(2)).toInt() else null,
                meanMinus2SD = if (tempList2.isNotEmpty()) (mean - deviation * BigDecimal(2)).toInt() else null,
                meanMinus3SD = if (tempList2.isNotEmpty()) (mean - deviation * BigDecimal(3)).toInt() else null
        )
    } catch (e: Exception) {
        Log.e(
                "★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                e.message.withLink()
        )
    }

    /**
     * If an exception is thrown, this returns the default Analyze with time 0 instead of hour.
     */
    return analyze
}

fun toAnalyze2(raws: RealmResults<Raw>): Map<Int, Double>? {
    var kpsNormalDistribution: Map<Int, Double>? = null

    try {
        val analyze = AnalyzeFragment.analyzeList1[24]
        if (analyze.mean != null) {
            val mean = analyze.mean
            val standardDeviation = analyze.standardDeviation!!
            val list = mutableListOf<Double>()

            // The stored values are divided by 100 to match the 30.5 to 44.0 grid. A standard
            // deviation of 0 is rejected by NormalDistribution, which lands in the catch and
            // returns null.
            val normalDistribution = NormalDistribution(
                    mean.toDouble() / 100,
                    standardDeviation.toDouble() / 100
            )

            // 30.5 ～ 44.0 を 0.1 刻みで確率密度を求める
            for (i in 305..440) {
                // Index i - 305 fills the list in order, giving 136 densities for 30.5, 30.6 and
                // so on up to 44.0.
                list.add(i - 305, normalDistribution.density(i.toDouble() / 10))
            }

            // 最大値の前後 20 件を取り出す (30.5 ～ 44.0 の範囲内)
            val max = list.indexOf(list.max())
            // Keys are tenths of a degree. A mean of 3660 peaks at index 61 (36.6), so keys 346 to
            // 386 are kept. A peak near either end keeps fewer than 41 entries because of the
            // clamping.
            kpsNormalDistribution = mutableMapOf<Int, Double>().apply {
                for (i in maxOf(max - 20, 0)..minOf(max + 20, list.size - 1)) {
                    put(305 + i, list[i])
                }
            }
        }
    } catch (e: Exception) {
        Log.e(
                "★${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}",
                e.message.withLink()
        )
    }

    return kpsNormalDistribution
}
