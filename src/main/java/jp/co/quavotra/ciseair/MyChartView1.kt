/*
 * Draws a 16:9 chart of body temperature against hour of day, using the per-hour statistics in
 * AnalyzeFragment.analyzeList1. onMeasure fixes the view's shape and font size, and onDraw
 * recomputes the whole layout and redraws it on every pass: background, rotated axis header, hour
 * and temperature grids, legend, the ±3SD and ±2SD bands, the mean line and the frame. The private
 * helpers each build a fresh Paint from a color resource, and any exception inside them is logged
 * rather than thrown. The companion keeps the most recently constructed instance so that other
 * code can ask it to redraw.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Custom chart view. Its temperature range and every plotted point come from
 * AnalyzeFragment.analyzeList1, where temperatures are stored as hundredths of a degree.
 */
class MyChartView1 : View {

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Records this instance in the companion so that refreshMyChartView1 can invalidate it; the
     * attrs and defStyle arguments are not read.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        myChartView = this
    }

    /**
     * Keeps the measured width and sets the height to 9/16 of it, using integer division: a width
     * of 1080 gives 1080 * 9 / 16 = 607.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val width = measuredWidth
            setMeasuredDimension(width, width * 9 / 16)
            // Converts 16sp to pixels for the current display, so text scales with the user's font
            // setting; until the first measure pass, fontSize keeps its 18F default.
            fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.resources.displayMetrics)
        } catch (e: Exception) {
            // Errors are logged with the current time, prefixed by ★, as the tag, so a failed
            // measure does not crash layout.
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Each pass recomputes the layout from the current size and list contents and draws in layer
     * order: background, time bands, grid, labels, legend, statistic bands, mean line and frame
     * last on top.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)

            var chartLeft = 0
            var chartTop = 0
            var chartRight = 0
            var chartBottom = 0
            val margin: Int
            // Default vertical range is 36 to 38 degrees; it only ever widens to fit the data and
            // never narrows.
            var bodyTemperatureHigh = 38
            var bodyTemperatureLow = 36
            val chartHourX: (Int) -> Int
            val chartMinuteX: (Int) -> Int
            val chartBodyY: (Double) -> Int

            if (AnalyzeFragment.analyzeList1.size != 0) {
                // Reads indices 0 through 24, so a non-empty list must hold at least 25 entries.
                for (sn in 0..24) {
                    val sAnalyze = AnalyzeFragment.analyzeList1[sn]
                    sAnalyze.meanPlus3SD?.let { sMeanPlus3SD ->
                        if (sMeanPlus3SD > bodyTemperatureHigh * 100) {
                            // Widens the top to the next whole degree above mean+3SD: 3842
                            // hundredths is 38.42, and ceil gives 39.
                            bodyTemperatureHigh = ceil(sMeanPlus3SD.toDouble() / 100).toInt()
                        }
                    }
                    sAnalyze.meanMinus3SD?.let { sMeanMinus3SD ->
                        if (sMeanMinus3SD < bodyTemperatureLow * 100) {
                            // Widens the bottom to the whole degree at or below mean−3SD: 3558
                            // becomes floor(35.58) = 35.
                            bodyTemperatureLow = floor(sMeanMinus3SD.toDouble() / 100).toInt()
                        }
                    }
                }
            }

            // The lambdas capture chartLeft, chartRight, chartTop and chartBottom as variables and
            // read their current values, so they give correct pixels only after those bounds are
            // assigned further down. Hour 0 maps to chartLeft and hour 24 to chartRight; minutes
            // of the day map across the same width.
            chartHourX = { hour -> chartLeft + (hour - 0) * (chartRight - chartLeft) / (24 - 0) }
            chartMinuteX = { minute -> chartLeft + (minute - 0 * 60) * (chartRight - chartLeft) / (24 * 60 - 0 * 60) }
            // Maps degrees to a pixel row with higher temperatures nearer the top. With chartTop
            // 40, chartBottom 400 and a range of 36 to 38, 37.0 maps to 400 − 1 × 360 / 2 = 220.
            chartBodyY = { temperature -> (chartBottom - (temperature - bodyTemperatureLow) * (chartBottom - chartTop) / (bodyTemperatureHigh - bodyTemperatureLow)).toInt() }

            // クリア
            canvas.drawColor(ContextCompat.getColor(context, R.color.colorBackGround))

            // ヘッダー
            margin = measureString(fontSize, 1F, "0").height() / 2
            // Axis title with its unit in brackets, drawn rotated −90° so it reads bottom to top
            // along the left edge at mid-height.
            val header = resources.getString(R.string.bodyTemperature) + "[" + context.getString(R.string.temperatureUnit) + "]"
            val sizeH = measureString(fontSize, 1F, header)
            // The x position is half the text height from the margin, because after rotation the
            // text's height becomes its horizontal extent.
            drawString(canvas, fontSize, 1F, -90F, header, (margin + sizeH.height() / 2).toFloat(), (height / 2).toFloat(), R.color.colorText)

            // エリア
            val sizeX = measureString(fontSize, 1F, "88.8")
            // The left edge reserves room for the rotated title, then a temperature label as wide
            // as "88.8", with a margin between each.
            chartLeft = margin + sizeH.height() + margin + sizeX.width() + margin
            chartTop = margin + sizeX.height() + margin
            // Leaves half a label width on the right so the centred "24:00" label at the right
            // edge stays inside the view.
            chartRight = width - sizeX.width() / 2 - margin
            // The bottom reserves two text rows, one for the hour labels and one for the hour axis
            // title; the top reserves one row for the legend.
            chartBottom = height - margin - sizeX.height() - margin - sizeX.height() - margin

            // 時間帯背景（0〜6時、18〜24時）
            var sx0: Int = chartHourX(0)
            // Two shaded time bands, 0–6 h and 18–24 h, each filled with a left-to-right gradient
            // between its pair of colors.
            var ex0: Int = chartHourX(6)
            var sx1: Int = chartHourX(18)
            var ex1: Int = chartHourX(24)
            fillRectangle(canvas, sx0.toFloat(), chartTop.toFloat(), (ex0 - sx0).toFloat(), (chartBottom - chartTop).toFloat(), R.color.colorBackGround0h, R.color.colorBackGround6h)
            fillRectangle(canvas, sx1.toFloat(), chartTop.toFloat(), (ex1 - sx1).toFloat(), (chartBottom - chartTop).toFloat(), R.color.colorBackGround18h, R.color.colorBackGround24h)

            // 時間軸目盛り（6時間間隔）
            var measure = sizeX
            // Vertical grid lines at 0, 6, 12, 18 and 24 h, each with its "h:00" label centred
            // under it.
            for (hh in 0..24 step 6) {
                val sx = chartHourX(hh)
                drawLine(canvas, 1F, sx.toFloat(), chartTop.toFloat(), sx.toFloat(), chartBottom.toFloat(), R.color.colorChartGrid, false)
                measure = measureString(fontSize, 1F, hh.toString() + ":00")
                // After the loop, measure holds the bounds of "24:00"; the temperature labels
                // below use its height to centre on their grid lines.
                drawString(canvas, fontSize, 1F, 0F, hh.toString() + ":00", (sx - measure.width() / 2).toFloat(), (chartBottom + margin).toFloat(), R.color.colorText)
            }

            // 体温軸目盛り（7段を超える場合は1つおきに表示）
            for (tt in bodyTemperatureLow..bodyTemperatureHigh) {
                // One horizontal grid line for every whole degree from bodyTemperatureLow to
                // bodyTemperatureHigh inclusive.
                val sy = chartBodyY(tt.toDouble())
                drawLine(canvas, 1F, chartLeft.toFloat(), sy.toFloat(), chartRight.toFloat(), sy.toFloat(), R.color.colorChartGrid, false)
                // Every grid line is drawn, but when there are more than 7 levels, labels are kept
                // only at even offsets from the low end. For 35..43 (9 levels), only 35, 37, 39,
                // 41 and 43 are labelled. The infix `and` binds tighter than `!=`, so the test is
                // ((low − tt) and 1) != 0.
                if ((bodyTemperatureHigh - bodyTemperatureLow + 1) > 7 && (bodyTemperatureLow - tt) and 1 != 0) continue
                val topTemperature = String.format("%.1f", tt.toFloat())
                // Labels are formatted with one decimal, such as "37.0", and start just right of
                // the rotated title.
                drawString(canvas, fontSize, 1F, 0F, topTemperature, (margin + sizeH.height() + margin).toFloat(), (sy - measure.height() / 2).toFloat(), R.color.colorText)
            }

            // 時間軸ヘッダー
            val header2 = context.getString(R.string.hour)
            val sizeT = measureString(fontSize, 1F, header2)
            // The "hour" title is centred across the full view width, one text row below the hour
            // labels.
            drawString(canvas, fontSize, 1F, 0F, header2, ((width - sizeT.width()) / 2).toFloat(), (chartBottom + margin + sizeT.height() + margin).toFloat(), R.color.colorText)

            // 凡例
            val margin2 = sizeT.height() / 4
            // Each legend sample line is as long as the text height; margin2 is the gap between a
            // sample and its text.
            val length2 = sizeT.height()
            var sx = chartLeft
            var ex = sx + length2
            // Legend lines sit halfway up the band above the chart, and the text is drawn starting
            // at margin from the top.
            val sy = chartTop / 2
            val ey = sy
            // Draws one legend entry and advances the shared sx and ex to the next slot, so
            // entries appear left to right in call order.
            val legend = { header3: String, stroke: Float, color: Int, dash: Boolean ->
                val sizeH3 = measureString(fontSize, 1F, header3)
                drawLine(canvas, stroke, sx.toFloat(), sy.toFloat(), ex.toFloat(), ey.toFloat(), color, dash)
                sx = ex + margin2
                drawString(canvas, fontSize, 1F, 0F, header3, sx.toFloat(), margin.toFloat(), R.color.colorText)
                sx += sizeH3.width() + margin
                ex = sx + length2
            }
            // The legend colors match the fills used below: the 3SD band with colorMeanRange2SD
            // and the 2SD band with colorMeanRange1SD.
            legend(resources.getString(R.string.meanRange3SD), 4F, R.color.colorMeanRange2SD, false)
            legend(resources.getString(R.string.meanRange2SD), 4F, R.color.colorMeanRange1SD, false)
            legend(resources.getString(R.string.mean), 4F, R.color.colorMean, false)

            // 間隔
            val interval = (chartHourX(1) - chartHourX(0)) / 2

            // 平均値 ± 3SD 領域グラフ
            var points: MutableList<PointF> = mutableListOf()
            // Builds a closed outline: the upper edge (mean+3SD) goes left to right, then the
            // lower edge (mean−3SD) comes back right to left. Hours whose quantity is 0 are
            // skipped, so the band joins straight across gaps.
            for (hh in 0 until 24) {
                val sAnalyze = AnalyzeFragment.analyzeList1[hh]
                // Points sit at the centre of each hour column, since interval is half a column
                // width. An hour with a nonzero quantity must have non-null statistics.
                if (sAnalyze.quantity != 0) points.add(PointF((chartHourX(hh) + interval).toFloat(), chartBodyY(sAnalyze.meanPlus3SD!!.toDouble() / 100).toFloat()))
            }
            for (hh in 23 downTo 0) {
                val sAnalyze = AnalyzeFragment.analyzeList1[hh]
                if (sAnalyze.quantity != 0) points.add(PointF((chartHourX(hh) + interval).toFloat(), chartBodyY(sAnalyze.meanMinus3SD!!.toDouble() / 100).toFloat()))
            }
            // With n hours of data the list holds 2n points: index n−1 is the rightmost upper
            // point and index n the rightmost lower point.
            if (points.size != 0) {
                // A single data hour gives an upper and lower point at the same x. These are
                // expanded into a rectangle spanning that hour's full column, so the band has
                // visible width.
                if (points.size == 2) {
                    val pA = points[0]
                    val pB = points[1]
                    points.clear()
                    points.add(PointF(pA.x - interval + 0, pA.y))
                    points.add(PointF(pA.x + interval + 1, pA.y))
                    points.add(PointF(pB.x + interval + 1, pB.y))
                    points.add(PointF(pB.x - interval + 0, pB.y))
                } else {
                    // Pushes the outer points out by half a column, so the band covers the whole
                    // first and last hour cells. For data at hours 3 and 5, indices 0 and 3 move
                    // left and indices 1 and 2 move right; the right side gets one extra pixel.
                    points[0] = PointF(points[0].x - interval + 0, points[0].y)
                    points[points.size / 2 - 1] = PointF(points[points.size / 2 - 1].x + interval + 1, points[points.size / 2 - 1].y)
                    points[points.size / 2] = PointF(points[points.size / 2].x + interval + 1, points[points.size / 2].y)
                    points[points.size - 1] = PointF(points[points.size - 1].x - interval + 0, points[points.size - 1].y)
                }
                // Filling an open path closes it implicitly, joining the last lower point back to
                // the first upper point.
                fillPolygon(canvas, points, R.color.colorMeanRange2SD)
            }

            // 平均値 ± 2SD 領域グラフ
            points.clear()
            // Same outline construction as the 3SD band, using mean±2SD and drawn over it.
            for (hh in 0 until 24) {
                val sAnalyze = AnalyzeFragment.analyzeList1[hh]
                if (sAnalyze.quantity != 0) points.add(PointF((chartHourX(hh) + interval).toFloat(), chartBodyY(sAnalyze.meanPlus2SD!!.toDouble() / 100).toFloat()))
            }
            for (hh in 23 downTo 0) {
                val sAnalyze = AnalyzeFragment.analyzeList1[hh]
                if (sAnalyze.quantity != 0) points.add(PointF((chartHourX(hh) + interval).toFloat(), chartBodyY(sAnalyze.meanMinus2SD!!.toDouble() / 100).toFloat()))
            }
            if (points.size != 0) {
                if (points.size == 2) {
                    val pA = points[0]
                    val pB = points[1]
                    points.clear()
                    points.add(PointF(pA.x - interval + 0, pA.y))
                    points.add(PointF(pA.x + interval + 1, pA.y))
                    points.add(PointF(pB.x + interval + 1, pB.y))
                    points.add(PointF(pB.x - interval + 0, pB.y))
                } else {
                    points[0] = PointF(points[0].x - interval + 0, points[0].y)
                    points[points.size / 2 - 1] = PointF(points[points.size / 2 - 1].x + interval + 1, points[points.size / 2 - 1].y)
                    points[points.size / 2] = PointF(points[points.size / 2].x + interval + 1, points[points.size / 2].y)
                    points[points.size - 1] = PointF(points[points.size - 1].x - interval + 0, points[points.size - 1].y)
                }
                fillPolygon(canvas, points, R.color.colorMeanRange1SD)
            }

            // 平均値グラフ
            points.clear()
            // The mean is a single polyline through each hour centre with data, drawn over both
            // bands.
            for (hh in 0 until 24) {
                val sAnalyze = AnalyzeFragment.analyzeList1[hh]
                if (sAnalyze.quantity != 0) points.add(PointF((chartHourX(hh) + interval).toFloat(), chartBodyY(sAnalyze.mean!!.toDouble() / 100).toFloat()))
            }
            // A lone data hour becomes a horizontal segment across its column; drawLines ignores
            // fewer than two points.
            if (points.size == 1) {
                val p = points[0]
                points.clear()
                points.add(PointF(p.x - interval + 0, p.y))
                points.add(PointF(p.x + interval + 1, p.y))
            } else if (points.size >= 1) {
                // The line ends are stretched to the column edges to line up with the band ends.
                points[0] = PointF(points[0].x - interval + 0, points[0].y)
                points[points.size - 1] = PointF(points[points.size - 1].x + interval + 1, points[points.size - 1].y)
            }
            if (points.size >= 2) {
                drawLines(canvas, 4F, points, R.color.colorMean, false)
            }

            // プロット
            val draw = { temperature: Raw, color: Int ->
                val calendar: Calendar = Calendar.getInstance()
                calendar.time = temperature.dateTime
                val sx = chartMinuteX((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)))
                val sy = chartBodyY(temperature.bodyTemperature.toDouble() / 100)
                fillCircle(canvas, sx.toFloat(), sy.toFloat(), 4.5F, color)
            }

            // 枠組み
            drawRectangle(canvas, 2F, chartLeft.toFloat(), chartTop.toFloat(), (chartRight - chartLeft).toFloat(), (chartBottom - chartTop).toFloat(), R.color.colorChartFrame)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Text paint. FILL_AND_STROKE with the given stroke width thickens the glyphs. A bad color id
     * is logged, and the paint is still returned with its defaults.
     */
    private fun getPaintString(size: Float, width: Float, color: Int): Paint {
        var paint = Paint()
        try {
            paint.color = ContextCompat.getColor(context, color)
            paint.textSize = size
            paint.strokeWidth = width
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL_AND_STROKE
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
        return paint
    }

    /**
     * Returns the pixel bounds of text at the given size. The bounds are relative to the baseline,
     * but only width() and height() are used by callers.
     */
    private fun measureString(size: Float, width: Float, text: String): Rect {
        var rect = Rect()
        try {
            getPaintString(size, width, R.color.colorText).getTextBounds(text, 0, text.length, rect)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
        return rect
    }

    /**
     * Treats pointY as the top of the text: the baseline is placed at pointY + size − descent,
     * shifted by the rotation. At −90°, sin is −1 and cos is 0, so X = pointX + descent and Y =
     * pointY + size.
     */
    private fun drawString(canvas: Canvas, size: Float, width: Float, degrees: Float, text: String, pointX: Float, pointY: Float, color: Int) {
        try {
            val paint = getPaintString(size, width, color)
            val X = (pointX - paint.descent() * sin(degrees * PI / 180)).toFloat()
            val Y = (pointY + size - paint.descent() * cos(degrees * PI / 180)).toFloat()
            // Rotation is about the text anchor and is undone with restore, so later drawing is
            // unaffected. At 0°, save and restore are skipped.
            if (degrees != 0F) {
                canvas.save()
                canvas.rotate(degrees, X, Y)
            }
            canvas.drawText(text, X, Y, paint)
            if (degrees != 0F) {
                canvas.restore()
            }
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Stroke-only paint used by every line helper.
     */
    private fun getPaintDrawLine(width: Float, color: Int): Paint {
        var paint: Paint = Paint()
        try {
            paint.color = ContextCompat.getColor(context, color)
            paint.strokeWidth = width
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
        return paint
    }

    /**
     * A two-point call to drawLines, so dashes and paint settings behave the same as for
     * polylines.
     */
    private fun drawLine(canvas: Canvas, width: Float, sx: Float, sy: Float, ex: Float, ey: Float, color: Int, dash: Boolean) {
        try {
            drawLines(canvas, width, mutableListOf(PointF(sx, sy), PointF(ex, ey)), color, dash)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Joins the points into one open path and strokes it once; fewer than two points draws
     * nothing.
     */
    private fun drawLines(canvas: Canvas, width: Float, points: List<PointF>, color: Int, dash: Boolean) {
        try {
            if (points.size < 2) return
            val path = Path()
            path.moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                path.lineTo(points[i].x, points[i].y)
            }
            val paint = getPaintDrawLine(width, color)
            // Dashed mode stamps a square of side width every 2 × width pixels along the path,
            // with the stamp translated along the path rather than rotated.
            if (dash) {
                val dash = Path()
                dash.addRect(-(width / 2), -(width / 2), width / 2, width / 2, Path.Direction.CW)
                paint.pathEffect = PathDashPathEffect(dash, width * 2, 0F, PathDashPathEffect.Style.TRANSLATE)
            }
            canvas.drawPath(path, paint)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Strokes the polyline with 5px on and 5px off dashes, independent of the stroke width.
     */
    private fun drawDotLines(canvas: Canvas, width: Float, points: List<PointF>, color: Int) {
        try {
            if (points.size < 2) return
            val path = Path()
            path.moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                path.lineTo(points[i].x, points[i].y)
            }
            val paint = getPaintDrawLine(width, color)
            paint.pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0F)
            canvas.drawPath(path, paint)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Fills the polygon through the points with one solid, anti-aliased color; fewer than two
     * points draws nothing.
     */
    private fun fillPolygon(canvas: Canvas, points: List<PointF>, color: Int) {
        try {
            if (points.size < 2) return
            val path = Path()
            path.reset()
            path.moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                path.lineTo(points[i].x, points[i].y)
            }
            val paint = Paint()
            paint.color = ContextCompat.getColor(context, color)
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Outlines a rectangle given by its top-left corner and size; used for the chart frame, which
     * is drawn last so it sits on top.
     */
    private fun drawRectangle(canvas: Canvas, stroke: Float, pointX: Float, pointY: Float, width: Float, height: Float, color: Int) {
        try {
            val paint = Paint()
            paint.color = ContextCompat.getColor(context, color)
            paint.strokeWidth = stroke
            paint.style = Paint.Style.STROKE
            canvas.drawRect(pointX, pointY, pointX + width, pointY + height, paint)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    private fun fillRectangle(canvas: Canvas, pointX: Float, pointY: Float, width: Float, height: Float, colorA: Int, colorB: Int) {
        try {
            val paint = Paint()
            // Horizontal gradient from colorA at the left edge to colorB at the right edge. MIRROR
            // tiling only matters outside that span, and the rectangle lies inside it.
            paint.shader = LinearGradient(pointX, pointY, pointX + width, pointY, ContextCompat.getColor(context, colorA), ContextCompat.getColor(context, colorB), Shader.TileMode.MIRROR)
            canvas.drawRect(pointX, pointY, pointX + width, pointY + height, paint)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    private fun fillCircle(canvas: Canvas, pointX: Float, pointY: Float, radius: Float, color: Int) {
        try {
            val paint = Paint()
            paint.color = ContextCompat.getColor(context, color)
            // STROKE style draws each point as a ring of the given radius, not a filled disc.
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(pointX, pointY, radius, paint)
        } catch (e: Exception) {
            Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

    /**
     * Text size in pixels, replaced by 16sp on each measure pass.
     */
    private var fontSize = 18F

    companion object {
        /**
         * Holds the latest instance constructed; reading it before any instance exists throws, and
         * refreshMyChartView1 catches and logs that.
         */
        lateinit var myChartView: MyChartView1
        /**
         * Requests a redraw through invalidate(), so onDraw rereads AnalyzeFragment.analyzeList1
         * on the next frame.
         */
        fun refreshMyChartView1() {
            try {
                myChartView.invalidate()
            } catch (e: Exception) {
                Log.e(SimpleDateFormat("★HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
            }
        }
    }
}
