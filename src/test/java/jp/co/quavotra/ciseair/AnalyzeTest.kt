/*
 * Checks the analysis page and the functions behind it against three fixed readings stored in
 * hundredths of a degree. One test reads the 25 rows shown (24 hours and the whole day). One calls
 * toAnalyze1 and toAnalyze2 directly. One renders both charts into bitmaps and counts pixels of
 * given colours. Native graphics mode makes drawing produce real pixels, which the pixel counts
 * need.
 */
package jp.co.quavotra.ciseair

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnalyzeTest {

    /**
     * Parses with the app's own g_dateFormat, so the date strings below must follow that pattern.
     */
    private val format = SimpleDateFormat(g_dateFormat)

    // Two readings between 8:00 and 9:00 and one between 20:00 and 21:00
    private fun addThreeReadings() {
        rawAdd(format.parse("2026/12/16 08:10:00")!!, 3640, 2340)
        rawAdd(format.parse("2026/12/16 08:40:00")!!, 3660, 2340)
        rawAdd(format.parse("2026/12/16 20:00:00")!!, 3700, 2340)
    }

    private fun showAnalysis(activity: MainActivity) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_analyze
        idle()
    }

    @Test
    fun pageListsEachHourAndTheWholeDay() {
        val activity = launch("AA:BB:CC:DD:EE:FF")
        addThreeReadings()
        rawChanged(0)
        showAnalysis(activity)
        val list = activity.findViewById<RecyclerView>(R.id.analyzeRecyclerView)
        // 24 hourly rows, plus the whole-day row at position 24.
        assertEquals(25, list.childCount)
        fun row(position: Int) = listOf(R.id.time, R.id.quantity, R.id.maximum)
            .map { list.getChildAt(position).findViewById<TextView>(it).text.toString().trim() }
        assertEquals(listOf("0:00-1:00", "Count: 0", ""), row(0))
        // 36.40 and 36.60 give mean 36.50, and the population SD is 0.10 (a sample SD would be
        // 0.14).
        assertEquals(listOf("8:00-9:00", "Count: 2", "Max 36.6°C   Min 36.4°C   Mean 36.50°C   SD 0.10"), row(8))
        // The mean of 3640, 3660 and 3700 is 3666.7 and shows as 36.66, so the fraction is
        // dropped, not rounded; the SD of 24.9 likewise shows as 0.24.
        assertEquals(listOf("24 hours", "Count: 3", "Max 37.0°C   Min 36.4°C   Mean 36.66°C   SD 0.24"), row(24))
    }

    @Test
    fun analysisRules() {
        rawInitialize(RuntimeEnvironment.getApplication())
        rawDeleteAll()
        addThreeReadings()
        val raws = rawReadAll()
        // Fields after the count are max 3660, min 3640, mean 3650 and SD 10, then mean plus 3 and
        // 2 SD (3680, 3670) and mean minus 2 and 3 SD (3630, 3620).
        assertEquals(Analyze(8, 2, 3660, 3640, 3650, 10, 3680, 3670, 3630, 3620), toAnalyze1(raws, 8))
        // An hour with no readings keeps every field except time at its default.
        assertEquals(Analyze(time = 3), toAnalyze1(raws, 3))
        assertEquals(3, toAnalyze1(raws, 24).quantity)

        // Mean 36.66, SD 0.24: the density peaks at 36.7 on the 0.1 grid.
        AnalyzeFragment.analyzeList1 = rawAnalyze1()
        val densities = toAnalyze2(raws)!!
        assertEquals((347..387).toSet(), densities.keys)
        assertEquals(367, densities.maxByOrNull { it.value }!!.key)

        rawDeleteAll()
        AnalyzeFragment.analyzeList1 = rawAnalyze1()
        // raws still holds three readings, so the null comes from the empty analyzeList1.
        assertNull(toAnalyze2(raws))

        // One reading: SD 0 has no normal distribution.
        rawAdd(format.parse("2026/12/16 08:10:00")!!, 3640, 2340)
        AnalyzeFragment.analyzeList1 = rawAnalyze1()
        assertNull(toAnalyze2(raws))
    }

    /**
     * Draws the view into a bitmap of its own size and counts pixels of exactly the given colour;
     * blended edge pixels do not count.
     */
    private fun View.pixelsOf(colour: Int): Int {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return pixels.count { it == ContextCompat.getColor(context, colour) }
    }

    @Test
    fun chartsDrawTheReadingsAndRedrawWhenTheyChange() {
        val activity = launch("AA:BB:CC:DD:EE:FF")
        showAnalysis(activity)
        val chart1 = activity.findViewById<MyChartView1>(R.id.myChartView1)
        val chart2 = activity.findViewById<MyChartView2>(R.id.myChartView2)
        // With no readings only the legends have these colours.
        val legend1 = chart1.pixelsOf(R.color.colorMeanRange1SD)
        val legend2 = chart2.pixelsOf(R.color.colorNormalDistribution)

        addThreeReadings()
        rawChanged(0)
        // rawChanged is what invalidates both charts.
        assertTrue(chart1.isDirty && chart2.isDirty)
        val band = chart1.pixelsOf(R.color.colorMeanRange1SD)
        assertTrue(band > legend1)
        assertTrue(chart2.pixelsOf(R.color.colorNormalDistribution) > legend2)

        // Deleting the 20:00 reading leaves the band at 8:00 alone.
        rawDelete(0)
        rawChanged(0)
        assertTrue(chart1.isDirty && chart2.isDirty)
        assertTrue(chart1.pixelsOf(R.color.colorMeanRange1SD) in legend1 + 1 until band)
    }
}
