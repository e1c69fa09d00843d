/*
 * Draws a loading indicator: the app's own launcher icon, clipped to a rounded shape, inside a
 * grey ring with a dot that orbits it. While the view is visible, a Timer fires every 15 ms on a
 * background thread and posts a message to a main-looper Handler. The Handler advances the shared
 * angle by 2 degrees, recomputes the dot position and calls invalidate, so onDraw paints the next
 * frame. Hiding or detaching cancels the timer and drops queued messages, and isRunning keeps a
 * second timer from starting.
 */
package com.ixmeto.library.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.common.R
import java.util.Timer
import java.util.TimerTask
import kotlin.math.cos
import kotlin.math.sin

class TinyAppLoading : View {

    //外圆画笔
    private val outerPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            // Evaluated on first use, which is the first onDraw, so the stroke is 2% of the width
            // at that moment. A width of 200 gives 4 px, and later size changes keep that value.
            strokeWidth = width.toFloat() * 0.02f
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.color_ebeced)
        }
    }

    //控制指示点的画笔
    private val pointerPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.color_indicator)
        }
    }

    //大小
    private val range = 0.9f

    //图标画笔
    private val iconPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
    }

    //图标
    private val iconBitmap: Bitmap by lazy {
        // Built once, on the first draw, as a square of measuredWidth times range. A width of 200
        // gives a 180 px square, which is reused for every later frame.
        loadAppIcon(
            (measuredWidth * range).toInt(), (measuredWidth * range).toInt()
        )
    }

    //半径
    private val circleRadius: Float get() {
        // The radius is 45% of the width, so with a 200 px square view the ring sits 10 px inside
        // the edge. That equals the dot's radius of 5% of the width.
        return width.toFloat() * 0.45f
    }

    //控制指示点的坐标
    private var pointerX = 0f
    private var pointerY = 0f
    private var degree = 0.0

    //根据定时器定时移动指示点坐标，进行绘制
    private var timer: Timer? = null
    private var isRunning = false
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            //每次增加 2°（弧度 π*2/180）
            degree += (Math.PI / 180) * 2
            // The dot stays on the ring around the centre. With a 200 px square view, a radius of
            // 90 and degree 0, it lands at (190, 100). One lap takes 180 ticks of 15 ms, about 2.7
            // s.
            pointerX = (width / 2 + cos(degree) * circleRadius).toFloat()
            pointerY = (height / 2 + sin(degree) * circleRadius).toFloat()
            invalidate()
        }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply {
            // The icon is centred by offsetting it half of the spare 10%, which is 10 px at a
            // width of 200. It is drawn first so the ring and dot paint over it.
            drawBitmap(
                iconBitmap,
                ((1 - range) * width) / 2,
                ((1 - range) * height) / 2,
                iconPaint
            )
            drawCircle(width * 0.5f, height * 0.5f, circleRadius, outerPaint)
            drawCircle(pointerX, pointerY, width * 0.05f, pointerPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // This places the dot at the ring's left edge on the horizontal midline until the first
        // tick. A width of 200 gives (10, 100).
        if (pointerX == 0f || pointerY == 0f) {
            pointerX = width * 0.05f
            pointerY = width * 0.5f
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility.equals(VISIBLE)) {
            //相当于页面onResume
            /**
             * 根据定时器定时移动指示点坐标，进行绘制
             */
            start()
        } else {
            //相当于页面onPause
            stop()
        }
    }

    // Attaching again calls onVisibilityChanged, which starts the timer again.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    private fun stop() {
        isRunning = false
        timer?.cancel()
        timer = null
        // Dropping pending messages stops ticks that the timer has already queued from moving the
        // dot after stopping.
        handler.removeCallbacksAndMessages(null)
    }

    private fun start() {
        // This guard stops repeated visibility callbacks from starting a second timer, which would
        // double the spin speed.
        if (isRunning) {
            return
        }
        isRunning = true
        timer?.cancel()
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    handler.sendEmptyMessage(0)
                }
            }, 0, 15)
        }
    }

    private fun loadAppIcon(width: Int, height: Int): Bitmap {
        val packageManager: PackageManager = context.packageManager
        val applicationInfo: ApplicationInfo =
            packageManager.getApplicationInfo(context.packageName, 0)
        val drawable = applicationInfo.loadIcon(packageManager)
        val iconBitmap = drawable.toBitmap(width, height)
        return toCircularBitmap(iconBitmap)
    }

    private fun toCircularBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        // A new ARGB_8888 bitmap starts transparent, so only the pixels inside the path receive
        // the icon.
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

        // The clip spans 10% to 90% of the side on both axes, which is 18 to 162 for a 180 px
        // icon. The top edge uses the width, which matches here because loadAppIcon passes a
        // square.
        val rect = RectF(
            (1 - range) * output.width, (1 - range) * output.width, range * output.width, range * output.height
        )
        val roundRadius: Float = range * output.width // Adjust this value to get different levels of rounding

        val path = Path().apply {
            addRoundRect(
                rect,
                floatArrayOf(
                    roundRadius,
                    roundRadius,
                    roundRadius,
                    roundRadius,
                    roundRadius,
                    roundRadius,
                    roundRadius,
                    roundRadius
                ),
                Path.Direction.CW
            )
        }

        canvas.drawPath(path, paint)

        return output
    }
}
