/*
 * Draws a 16:9 chart of a density distribution over integer temperature keys read from
 * AnalyzeFragment.analyzeList2. It shows a grid, axis labels, a two-entry legend, dashed
 * standard-deviation markers, a solid curve and a frame. onMeasure fixes the height and the pixel
 * font size that onDraw then uses. onDraw derives the plot rectangle from measured text sizes and
 * maps keys and densities to pixels through lambdas that read that rectangle; all drawing goes
 * through small helpers that build a fresh Paint per call. Each method catches and logs its own
 * exceptions, so a failure only cuts short the current call, and the companion object keeps the
 * latest instance so other code can request a redraw.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.graphics.Canvas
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
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

class MyChartView2 : View {
    /**
     * Text size in pixels for every label; it holds 18 only until onMeasure replaces it with 16sp
     * converted for the screen, e.g. 42 px at a scaled density of 2.625.
     */
    private var fontSize = 18f

    /**
     * All three constructors route to init, so every instance, however it is created, registers
     * itself in the companion object.
     */
    constructor (context: Context): super(context) {
        init(null, 0)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Overwrites any earlier instance, so refreshMyChartView2 only ever invalidates the most
        // recently constructed view.
        myChartView = this
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // super fills in measuredWidth from the width spec, and the height it chose is
            // discarded; height is width times 9/16 in integer arithmetic, e.g. 1080 px wide gives
            // 607 px.
            setMeasuredDimension(measuredWidth, measuredWidth * 9 / 16)     //高さをセットして16:9サイズのViewを作成する。
            fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)  //フォントサイズ
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }

    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
            var text: String
            var leftX = 0                           //グラフの左座標。表示サイズを求めた時に確定する。
            var topY = 0                            //グラフの上座標。表示サイズを求めた時に確定する。
            var rightX = 0                          //グラフの右座標。表示サイズを求めた時に確定する。
            var bottomY = 0                         //グラフの下座標。表示サイズを求めた時に確定する。
            var tempHigh = 390
            var tempLow = 350
            var textMargin: Int                     //文字列の余白
            var sizeText: Rect
            var densityHigh = 1.0
            var densityLow = 0.0
            var density = 0.0

            //分布密度の上限値を最大値の1.2倍に設定する。
            if(AnalyzeFragment.analyzeList2 != null) {
                // Headroom of 20% over the largest density keeps the curve's peak below the top
                // grid line, e.g. a peak of 0.50 gives an axis top of 0.60; without data the axis
                // runs from 0 to 1.
                densityHigh = AnalyzeFragment.analyzeList2!!.values.max()!! * 1.2
            }
            //関数定義
            //  温度→X座標
            val tempToX : (Int) -> Int = {t -> leftX + (rightX - leftX) * (t - tempLow) / (tempHigh - tempLow)}
            // These lambdas capture leftX, rightX, topY, bottomY, tempLow and tempHigh as
            // variables, not values, so they see the layout and range assigned further down; the
            // Int version truncates, e.g. leftX 100, rightX 1100, range 350..390 and key 365 give
            // 100 + 1000*15/40 = 475, while the Float version keeps fractions for in-between
            // marker positions.
            val tempToXf : (Float) -> Float = {t -> (leftX + (rightX - leftX) * (t - tempLow) / (tempHigh - tempLow)).toFloat()}
            //  密度→Y座標
            val densityToY : (Double) -> Int = {d -> (bottomY - (bottomY - topY) * (d - densityLow) / (densityHigh - densityLow)).toInt()}
            // Density maps linearly onto screen y, which grows downward: densityLow lands on
            // bottomY and densityHigh on topY, e.g. topY 60, bottomY 560 and range 0..0.6 put
            // density 0.3 at y 310.
            val densityOfY : (Double) -> Double = {d -> bottomY - (bottomY - topY) * (d - densityLow) / (densityHigh - densityLow)}

            //窓の背景塗りつぶし--------------------------------------------------------------------
            canvas.drawColor(ContextCompat.getColor(context,R.color.colorBackGround))
            //窓の背景塗りつぶし--------------------------------------------------------------------

            var degrees = 0f
            var x = 0
            var y = 0
            text = "0"
            sizeText = measureString(fontSize,1f,text)                      //数値文字列サイズ。余白の算出に使う。
            // Half the height of a digit is the common gap between all text blocks and the plot
            // edges.
            textMargin = sizeText.height() / 2
            degrees = -90f
            text = resources.getString(R.string.density)                    //密度タイトル
            val sizeDensityTitle = measureString(fontSize,1f,text)            //密度タイトル文字列サイズ
            // The title is rotated -90 degrees, so its height becomes its horizontal extent; x
            // puts its center half a title-height past the margin and y centers it vertically in
            // the view.
            x = textMargin + sizeDensityTitle.height()/2
            y = height/2
            drawString(canvas, fontSize,1f, degrees,text,x.toFloat(),y.toFloat(),R.color.colorText)
            degrees = 0f
            // A sample label sets the width reserved for the y-axis numbers and the height of one
            // text row; it matches the %.2f labels for densities below 10.
            text = "8.88"                                                   //密度の数値文字列
            sizeText = measureString(fontSize,1f,text)
            // The left edge clears margin, rotated title, margin, widest number and margin in that
            // order; the top edge leaves one text row plus margins for the legend.
            leftX = textMargin + sizeDensityTitle.height() + textMargin + sizeText.width() + textMargin
            topY = textMargin + sizeText.height() + textMargin
            // The right edge is pulled in by half a label so the last centered tick label stays
            // inside the view; the bottom edge leaves two text rows, tick labels then axis title,
            // each framed by margins.
            rightX = width - (sizeText.width() / 2) - textMargin
            bottomY = height - textMargin - sizeText.height() - textMargin - sizeText.height() - textMargin

            // The range comes from the data only after the layout, which does not depend on it;
            // without data the defaults 350..390 still produce an empty grid.
            if(AnalyzeFragment.analyzeList2 != null) {
                //グラフ表示開始・終了温度を求める。(MIN,MAX)
                tempLow = AnalyzeFragment.analyzeList2!!.keys.min()!!
                tempHigh = AnalyzeFragment.analyzeList2!!.keys.max()!!
            }

            //分布密度軸と分布密度の基準線--------------------------------------------------------------------
            //X軸目盛り
            for(i in tempLow..tempHigh step 10){
                // One line every 10 key units from tempLow, so if the span is not a multiple of 10
                // the last line falls short of tempHigh; if every key is equal, tempToX divides by
                // zero and the catch ends the draw here.
                x = tempToX(i)
                drawLine(canvas,1f,x.toFloat(),topY.toFloat(),x.toFloat(),bottomY.toFloat(),R.color.colorChartGrid, false)
                degrees = 0f
                // Keys are shown divided by ten, e.g. key 365 is labeled 36.5, and each label is
                // centered under its line.
                text = (i/10.0).toString()
                sizeText = measureString(fontSize,1f,text)
                drawString(canvas, fontSize,1f, degrees,text,(x - sizeText.width()/2).toFloat(),(bottomY + textMargin).toFloat(),R.color.colorText)
            }
            //Y軸基準線
            for(i in 0..4){
                // Five lines at quarters of the range, e.g. 0.00, 0.15, 0.30, 0.45 and 0.60 for a
                // top of 0.60.
                density = densityLow + (densityHigh - densityLow) * i / 4
                y = densityToY(density)
                drawLine(canvas,1f,leftX.toFloat(),y.toFloat(),rightX.toFloat(),y.toFloat(),R.color.colorChartGrid, false)
                degrees = 0f
                //Y軸基準線に密度の値を表示する。
                drawString(canvas, fontSize,1f, degrees,String.format("%.2f",density),(textMargin + sizeDensityTitle.height() + textMargin).toFloat(),(y - sizeText.height()/2).toFloat(),R.color.colorText)
            }
            //分布密度軸と分布密度の基準線--------------------------------------------------------------------

            //X軸タイトル
            degrees = 0f
            // Unit text in brackets follows the label; the whole string is centered horizontally
            // in the second text row below the plot.
            text = resources.getString(R.string.bodyTemperature) + "[" + this@MyChartView2.context.getString(R.string.temperatureUnit) + "]"
            sizeText = measureString(fontSize,1f,text)
            drawString(canvas, fontSize,1f, degrees,text,((width - sizeText.width()) / 2).toFloat(),(bottomY + textMargin + sizeText.height() + textMargin).toFloat(),R.color.colorText)

            //正規分布凡例--------------------------------------------------------------------
            val plotMargin = sizeText.height()/4  //プロットと文字列の間隔
            // Legend spacing and sample length scale with the axis title's text height measured
            // just above.
            val plotSize = sizeText.height()      //プロットの幅

            var rectLeft = leftX                    //プロットの左先端のX座標
            var rectRight = rectLeft + plotSize     //プロットの右先端のX座標
            // Samples sit halfway down the band reserved above the plot, while their labels start
            // textMargin below the top edge.
            val plotY = topY/2                      //プロットのY座標

            // Each call draws a sample line, then its label, then moves rectLeft and rectRight
            // past the label, so successive calls lay entries out left to right from leftX in call
            // order.
            val drawLegend = {label: String, plotThickness: Float, plotColorId: Int, isDrawDash: Boolean ->
                degrees = 0f
                text = label
                sizeText = measureString(fontSize,1f,text)
                drawLine( canvas, plotThickness,rectLeft.toFloat(),plotY.toFloat(),rectRight.toFloat(),plotY.toFloat(),plotColorId,isDrawDash)

                rectLeft = rectRight + plotMargin      //文字列X座標
                drawString(canvas, fontSize, 1f, degrees, text, rectLeft.toFloat(), textMargin.toFloat(), R.color.colorText)

                rectLeft += sizeText.width() + textMargin
                rectRight = rectLeft + plotSize
            }

            text = resources.getString(R.string.normalDistribution)
            // Solid for the curve and dashed for the deviation markers, matching the styles used
            // when they are drawn below.
            drawLegend(text, 4f, R.color.colorNormalDistribution,false)
            text = resources.getString(R.string.normalDistributionSD)
            drawLegend(text, 4f, R.color.colorNormalDistributionSD,true)

            //正規分布凡例--------------------------------------------------------------------

            if(AnalyzeFragment.analyzeList2 == null) return

            // Reached only with data; without it the grid and legend were drawn and the frame is
            // skipped. The list is scratch space, cleared before each marker and again before the
            // curve.
            val linePoints = mutableListOf<PointF>()

            //正規分布曲線を作成する。
            val center = (tempHigh + tempLow)/2
            // Markers are centered on the midpoint of the key range, integer-divided, e.g.
            // 350..390 gives 370; the spread comes from analyzeList1 entry 24, and a missing entry
            // or null value throws and ends the draw.
            val sd = AnalyzeFragment.analyzeList1[24].standardDeviation!!

            //標準偏差の位置に、基準線から正規分布曲線まで線を引く。
            val drawStandardDeviationData = {plotPoint: Float ->
                //温度の数値を算出する・・・温度数値
                val validTemperature = center + sd * plotPoint / 10f

                if( !(validTemperature <= tempLow || validTemperature >= tempHigh) ){       //表示温度域(tempLowからtempHigh)にあることが条件
                    //有効な温度の数値の密度を算出する・・・密度
                    val dd: Double
                    // The marker position is center + sd*plotPoint/10 and must lie strictly inside
                    // the range; e.g. center 370, sd 5 and plotPoint 2 give exactly 371, whose
                    // stored density is used directly. A key absent from the map makes !! throw,
                    // which drops the rest of the draw.
                    if ((validTemperature % 1) == 0f) {     //温度が整数値の時、そのDensity値を参照する。
                        dd = AnalyzeFragment.analyzeList2!![validTemperature.toInt()]!!
                    } else {                                //温度が実数値の時、前後の整数値の密度から補間算出する。
                        // Between keys, density is interpolated linearly from the neighbors, e.g.
                        // center 370, sd 5 and plotPoint 1 give 370.5, so t1 is 371, t2 is 370 and
                        // dd lies halfway between their densities; t1 - t2 is always 1 on this
                        // branch.
                        val t1 = ceil(validTemperature.toDouble()).toInt()        //次の整数値
                        val t2 = floor(validTemperature.toDouble()).toInt()        //一つ前の整数値
                        val d1 = AnalyzeFragment.analyzeList2!![t1]!!        //t1の密度
                        val d2 = AnalyzeFragment.analyzeList2!![t2]!!        //t2の密度
                        //間の密度を補間する。
                        dd = d2 + (d1 - d2) * (validTemperature - t2) / (t1 - t2)
                    }

                    // Each marker is its own two-point path, so points from the previous marker
                    // must be removed first.
                    linePoints.clear()
                    // 線を引く始点XY座標、終点XY座標を設定する。
                    val tempSd = tempToXf(validTemperature)
                    // The segment runs from the baseline at densityLow, which is bottomY, straight
                    // up to the interpolated density at the same x.
                    linePoints.add(
                        PointF(
                            tempSd,
                            densityToY(densityLow).toFloat()
                        )
                    )
                    linePoints.add(PointF(tempSd, densityToY(dd).toFloat()))
                    drawLines(canvas, 4f, linePoints, R.color.colorNormalDistributionSD, true)
                }
            }

            //0ｓ
            drawStandardDeviationData(0f)
            //1ｓ
            drawStandardDeviationData(1f)
            // Seven markers in all, the center and ±1, ±2 and ±3 deviations; any that fall outside
            // the range draw nothing.
            drawStandardDeviationData(-1f)
            //2ｓ
            drawStandardDeviationData(2f)
            drawStandardDeviationData(-2f)
            //3ｓ
            drawStandardDeviationData(3f)
            drawStandardDeviationData(-3f)

            //正規分布曲線を引く┄┄
            linePoints.clear()
            // Points follow the map's iteration order, so the curve runs left to right only if
            // keys iterate in ascending order.
            for(dataItem in AnalyzeFragment.analyzeList2!!){
                val p = PointF(tempToX(dataItem.key).toFloat(), densityToY(dataItem.value).toFloat())
                linePoints.add(p)
            }
            //正規分布曲線を描画する。
            if(linePoints.size >= 2) {
                // A single data entry yields one point, which draws nothing.
                drawLines(canvas,4f,linePoints,R.color.colorNormalDistribution,false)
            }

            //大枠を引く┄┄┄
            drawRectangle(canvas,2f ,leftX.toFloat(),topY.toFloat(),(rightX-leftX).toFloat(),(bottomY - topY).toFloat(),R.color.colorChartFrame)

        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }

    //文字列用ペイントの性質を決める(フォントサイズ、線の幅、色)
    private fun getPaintString(size: Float,thickness: Float,color: Int): Paint{
        // A fresh Paint per call; if the color lookup throws, the Paint is returned with only the
        // settings made before the failure.
        val p = Paint()
        try {
            //ペイント：文字列
            p.color = ContextCompat.getColor(this.context,color)            //文字色
            p.textSize = size                                               //文字サイズ
            p.strokeWidth = thickness                                       //文字列の線幅
            p.isAntiAlias = true                                            //文字の先端を滑らかにする。
            // FILL_AND_STROKE thickens each glyph by the stroke width, so text is slightly bolder,
            // and its measured bounds slightly larger, than a plain fill.
            p.style = Paint.Style.FILL_AND_STROKE
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
        return p
    }
    private fun measureString(fontSize: Float,thickness: Float,str: String): Rect {
        // Stays all zeros if measuring fails, which collapses any layout built on it.
        var sizeText = Rect()
        try {
            //文字列の大きさ
            val p = getPaintString(fontSize,thickness,R.color.colorText)      //テキスト色はcolorText
            // These are tight ink bounds, so height depends on the characters, e.g. digits have no
            // descender.
            p.getTextBounds(str,0,str.length,sizeText)      //文字列全体の境界がsizeTextオブジェクトに代入される。
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
        return sizeText
    }
    /**
     * Treats (x, y) as the top-left of the text rather than its baseline and, when rotate is
     * non-zero, rotates about the adjusted anchor.
     */
    private fun drawString(canvas: Canvas, size: Float,thickness: Float,rotate: Float,text: String, x: Float, y: Float, color: Int){
        try {
            var px = x
            var py = y
            //Paintオブジェクトを取得する。
            val paint: Paint = getPaintString(size,thickness,color)
            //取得したPaintオブジェクトのy座標を補正する。
            //baselineがある座標のため文字列の高さの分を加算する。
            val deltaX = paint.descent() * sin(rotate * PI / 180f)
            val deltaY = paint.descent() * cos(rotate * PI / 180f)
            // The baseline lies textSize minus descent below y, with the descent offset rotated
            // along with the text: at 0 degrees, size 42 and descent 11 put the baseline at y +
            // 31; at -90 degrees sin gives -1 and cos 0, so px moves right by the descent and py
            // down by the full size.
            py += size - deltaY.toFloat()
            px -= deltaX.toFloat()
            if ( rotate != 0f ) {
                // save and restore keep the rotation from affecting later drawing; both run only
                // when rotate is non-zero, so they stay paired.
                canvas.save()
                canvas.rotate(rotate,px,py)
            }
            //文字列を描画する。
            canvas.drawText(text,px,py,paint)
            if ( rotate != 0f ) canvas.restore()
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }

    //線用ペイントの性質を決める(線の幅、色)
    private fun getPaintDrawLine(thickness: Float,color: Int): Paint{
        var p  = Paint()
        try {
            //ペイント：線
            p.color = ContextCompat.getColor(this.context,color)            //線色
            p.strokeWidth = thickness                                       //線幅
            p.isAntiAlias = true                                            //線の先端を滑らかにする。
            // STROKE outlines the path and never fills it, even when it is not a straight line.
            p.style = Paint.Style.STROKE
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
        return p
    }
    /**
     * Wraps one segment as a two-point list so single lines share drawLines' dash handling.
     */
    private fun drawLine(canvas: Canvas,thickness: Float,startX: Float,startY: Float,endX: Float,endY: Float,color: Int,dash: Boolean){
        try {
            val linePoints = mutableListOf<PointF>()
            linePoints.add(PointF(startX,startY))
            linePoints.add(PointF(endX,endY))
            drawLines(canvas,thickness,linePoints,color,dash)
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }
    private fun drawLines(canvas: Canvas,thickness: Float,linePoints: List<PointF>,color: Int,dash: Boolean){
        try {
            if(linePoints.size < 2) return
            val p1 = Path()
            p1.moveTo(linePoints[0].x,linePoints[0].y)
            // Points are joined in list order into one open path.
            for (i in 1..linePoints.size - 1) p1.lineTo(linePoints[i].x, linePoints[i].y)
            val pp = getPaintDrawLine(thickness, color)
            if (dash){
                //線幅の正方形を線幅2つ分の間隔で並べて点線にする。
                val p2 = Path()
                p2.addRect(-thickness/2f,-thickness/2f,thickness/2f,thickness/2f, Path.Direction.CW)
                // TRANSLATE keeps the squares unrotated along sloped segments; e.g. thickness 4
                // stamps 4 px squares every 8 px, leaving 4 px gaps.
                pp.pathEffect = PathDashPathEffect(p2,thickness*2f,0f,PathDashPathEffect.Style.TRANSLATE)
            }
            canvas.drawPath(p1, pp)
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }
    /**
     * Fills the area enclosed by the points taken in order; two points enclose no area and leave
     * nothing visible.
     */
    private fun fillPolygon(canvas: Canvas, linePoints: List<PointF>, color: Int){
        try {
            if(linePoints.size < 2) return
            val p1 = Path()
            p1.reset()
            p1.moveTo(linePoints[0].x,linePoints[0].y)
            for (i in 1..linePoints.size - 1){
                p1.lineTo(linePoints[i].x, linePoints[i].y)
            }
            //塗りつぶし用ペイント
            val p = Paint()
            p.color = ContextCompat.getColor(this.context,color)
            p.isAntiAlias = true
            p.style = Paint.Style.FILL
            //これを呼ぶときに、Path は閉じる必要はありません
            canvas.drawPath(p1, p)
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }
    /**
     * Outline only, at the given stroke width, with width and height added to the origin; unlike
     * the line helpers it does not turn on anti-aliasing.
     */
    private fun drawRectangle(canvas: Canvas,thickness: Float,x: Float,y: Float,width: Float,height: Float, color: Int) {
        try {
            val p = Paint()
            p.color = ContextCompat.getColor(this.context, color)
            p.strokeWidth = thickness                                       //線幅
            p.style = Paint.Style.STROKE
            canvas.drawRect(x,y,x+width,y+height,p)
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }
    /**
     * Colors blend from the left edge to the right edge only; the gradient spans exactly the
     * rectangle, so the MIRROR mode has no visible effect inside it.
     */
    private fun fillRectangle(canvas: Canvas,startX: Float,startY: Float,widthW: Float,heightH: Float,colorLeft: Int,colorRight: Int){
        try {
            val p: Paint = Paint()
            p.shader = LinearGradient(
                startX,startY,startX + widthW,startY,
                ContextCompat.getColor(this.context,colorLeft),
                ContextCompat.getColor(this.context,colorRight),
                Shader.TileMode.MIRROR)
            canvas.drawRect(startX,startY,startX+ widthW,startY + heightH,p)
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }
    /**
     * The STROKE style draws only the outline, and with the default stroke width of 0 it is a
     * one-pixel hairline.
     */
    private fun fillCircle(canvas: Canvas,cx: Float,cy: Float,radius: Float,color: Int) {
        try {
            val p = Paint()
            p.color = ContextCompat.getColor(this.context, color)
            p.style = Paint.Style.STROKE
            canvas.drawCircle(cx,cy,radius,p)
        }catch (e: Exception){
            Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
        }
    }

    companion object{
        /**
         * Set by each constructor through init; reading it before any instance exists throws,
         * which refreshMyChartView2 catches and logs.
         */
        lateinit var myChartView: MyChartView2

        fun refreshMyChartView2(){
            try {
                // invalidate schedules onDraw, which re-reads AnalyzeFragment's lists, so changes
                // to that data appear only after this or another invalidation.
                myChartView.invalidate()
            }catch (e: Exception){
                Log.e("★${SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault()).format(Date())}", withLink(e.message))
            }
        }
    }
}
