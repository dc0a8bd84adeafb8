/*
 * Checks the readings page: the order and the empty text, the body-temperature colour by distance
 * from the mean, and deletion limited to recent readings. The h1000dp screen is tall enough that
 * the rows looked up by position are laid out, which findViewHolderForAdapterPosition needs.
 */
package jp.co.quavotra.ciseair

import android.app.AlertDialog
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class RawPageTest {

    private lateinit var activity: MainActivity
    private lateinit var list: RecyclerViewWithEmpty

    @Before
    fun start() {
        activity = launch("AA:BB:CC:DD:EE:FF")
        list = activity.findViewById(R.id.rawRecyclerView)
    }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Times are relative to the clock, since whether a reading can be deleted depends on its age.
     */
    private fun minutesAgo(minutes: Int) = Date(System.currentTimeMillis() - minutes * 60_000L)

    @Test
    fun readingsShowNewestFirstOrTheEmptyText() {
        val emptyText = activity.findViewById<TextView>(R.id.empty_text_view)
        assertTrue(emptyText.isShown)
        assertEquals("No readings yet.", emptyText.text)
        val format = SimpleDateFormat(g_dateFormat)
        addReading(format.parse("2026/12/16 08:05:00")!!, 3652, 2340)
        addReading(format.parse("2026/12/16 09:10:00")!!, 3701, 2288)
        assertFalse(emptyText.isShown)
        // Newest first. 2288 hundredths shows as 22.9 and 3701 as 37.0, so the display rounds.
        assertEquals(listOf("No. 2", "2026/12/16 09:10:00", "37.0°C", "Ambient 22.9°C"), shownTexts(row(0)))
        assertEquals(listOf("No. 1", "2026/12/16 08:05:00", "36.5°C", "Ambient 23.4°C"), shownTexts(row(1)))
    }

    @Test
    fun bodyTemperatureColourTellsHowFarItIsFromTheMean() {
        // 22 readings of 36.50 and four more give mean 3650 and SD 16.
        repeat(22) { addReading(minutesAgo(30), 3650) }
        for (temperature in listOf(3700, 3685, 3615, 3600)) addReading(minutesAgo(10), temperature)
        // Rows are newest first: 3600, 3615, 3685, 3700, then a 3650 reading.
        val colours = (0..4).map { row(it).findViewById<TextView>(R.id.bodyTemperature).currentTextColor }
        // With mean 3650 and SD 16, 3600 lies beyond minus 3 SD (3602). 3615 lies between minus 2
        // and 3 SD (3618 and 3602), 3685 between plus 2 and 3 SD (3682 and 3698), and 3700 beyond
        // plus 3 SD.
        val expected = listOf(R.color.colorTemperatureCold, R.color.colorTemperatureCool, R.color.colorTemperatureWarm,
            R.color.colorTemperatureHot, R.color.colorTemperatureNormal).map { ContextCompat.getColor(activity, it) }
        assertEquals(expected, colours)
    }

    @Test
    fun onlyReadingsUnderAnHourOldCanBeDeleted() {
        addReading(minutesAgo(120), 3610)
        addReading(minutesAgo(30), 3620)
        addReading(minutesAgo(0), 3630)

        // Row 1 is the reading from 30 minutes ago.
        row(1).performLongClick()
        val confirmation = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(confirmation).message.startsWith("Delete this reading?\n"))
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Numbers are kept, not renumbered, and the whole-day analysis is refreshed after the
        // delete.
        assertEquals(listOf(2 to 3630, 1 to 3610), rawReadAll().map { it.number to it.bodyTemperature })
        assertEquals(2, AnalyzeFragment.analyzeList1[24].quantity)
        assertEquals(listOf("No. 1"), shownTexts(row(1)).take(1))

        // Row 1 is now the two-hour-old reading, which is refused.
        row(1).performLongClick()
        val refusal = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.undeliteable), shadowOf(refusal).message)
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(2, rawReadAll().size)
    }
}
