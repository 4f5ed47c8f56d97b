/*
 * Draws a short-lived, blinking highlight over an annotation. Callers set the mode, the geometry
 * (path, annoPath or rects) and the colours, and onDraw picks one of four drawing branches from
 * the mode's enum position. A ValueAnimator with the inner listener raises and then lowers the
 * view's alpha, and it hides the view when the animation ends or is cancelled. randomColor
 * supplies an ARGB colour for these highlights.
 */
package com.belvirix.flexcilnote.writingView.writingContent.annotation

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import annotation.ShapeInformation
import writing.blink.AnnotationBlink
import draw.HighlightDrawer
import util.ListUtils
import java.util.Date
import kotlin.random.Random

class BlinkAnnotationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var annotationMode = AnnotationBlink.BlinkType.OTHER
    var annotationRotation: ShapeInformation? = null
    var rotationAngle = 0.0
    var rotationDegrees = 0f
    /**
     * Both colours start fully transparent (alpha 0), so nothing visible is drawn until a caller
     * sets them.
     */
    var strokeColor = Color.argb(0.0f, 1.0f, 1.0f, 1.0f)
    var fillColor = Color.argb(0.0f, 1.0f, 1.0f, 1.0f)
    /**
     * Every branch of onDraw shares this paint. Each branch sets colour and style first, because
     * the previous draw may have left stroke settings on it.
     */
    val paint = Paint()
    var rects: List<RectF>? = null
    var rectAlphaPairs: List<Pair<RectF, Double>>? = null
    var path: Path? = null
    var masking = false

    var annoViewRect = Rect()

    private val tempRect = Rect()

    /** The view's visible part on screen, filled by getGlobalVisibleRect before a blink. */
    val visibleRect: Rect get() = tempRect
    var annoPath = Path()

    var blinkAnimator: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val mode = annotationMode
        // branches are chosen by the position of the blink type in its enum
        when (mode.ordinal) {
            // Fills annoPath. The rotate of annotationRotation is in radians and becomes degrees
            // about the centre of the path's bounds, so 1.5708 gives about 90°. A null
            // annotationRotation or a rotate of 0 draws the path unturned.
            1, 6 -> {
                val shapeInformation = annotationRotation
                val rotate: Double = shapeInformation?.rotate ?: 0.0
                paint.color = fillColor
                paint.style = Paint.Style.FILL
                if (rotate == 0.0) {
                    canvas.drawPath(annoPath, paint)
                } else {
                    // Saving and restoring keeps the rotation from carrying over to later drawing
                    // on the same canvas.
                    canvas.save()
                    val bounds = RectF()
                    annoPath.computeBounds(bounds, true)
                    canvas.rotate(
                        (rotate / 3.141592653589793 * 180.0f).toFloat(),
                        bounds.centerX(),
                        bounds.centerY()
                    )
                    canvas.drawPath(annoPath, paint)
                    canvas.restore()
                }
            }

            // A null rects list draws nothing. Each rect is added as a capsule to one path, and
            // that path is filled once. A rotationAngle of exactly 0.0 or 180.0 gives horizontal
            // capsules, and any other angle, such as 90.0, gives vertical ones.
            5, 8 -> {
                val bounds = rects ?: return
                paint.color = fillColor
                paint.style = Paint.Style.FILL
                val angle = rotationAngle
                val highlightPath = Path()
                for (rect in bounds) {
                    if (angle == 0.0 || angle == 180.0) {
                        HighlightDrawer.addHorizontalCapsule(highlightPath, rect)
                    } else {
                        HighlightDrawer.addVerticalCapsule(highlightPath, rect)
                    }
                }
                canvas.drawPath(highlightPath, paint)
            }

            // Fills path, then strokes its outline in strokeColor over the fill. A null path draws
            // nothing.
            0 -> {
                val pa = path ?: return
                paint.color = fillColor
                paint.style = Paint.Style.FILL
                canvas.drawPath(pa, paint)
                paint.color = strokeColor
                paint.style = Paint.Style.STROKE
                canvas.drawPath(pa, paint)
            }

            else -> {

                // Draws one rectangle covering the union of all rects, fill first and then stroke,
                // turned by rotationDegrees about that rectangle's centre. A null rects list or a
                // null union skips drawing.
                val list = rects
                val element = if (list != null) {
                    ListUtils.unionRect(list)
                } else {
                    null
                } ?: return

                paint.color = fillColor
                paint.style = Paint.Style.FILL
                if (rotationDegrees != 0.0f){
                    canvas.save()
                    canvas.rotate(rotationDegrees, element.centerX(), element.centerY())
                    canvas.drawRect(element, paint)
                    paint.color = strokeColor
                    paint.style = Paint.Style.STROKE
                    canvas.drawRect(element, paint)
                    canvas.restore()
                } else {
                    canvas.drawRect(element, paint)
                    paint.color = strokeColor
                    paint.style = Paint.Style.STROKE
                    canvas.drawRect(element, paint)
                }
            }
        }
    }

    /**
     * Registered on a ValueAnimator both as the update listener and as the lifecycle listener.
     */
    inner class AnimationUpdateListener :
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        override fun onAnimationUpdate(animation: ValueAnimator) {
            // The cast needs a float-valued animator.
            val animatedValue = animation.animatedValue as Float
            // Values above 1 mirror back down, so a run from 0 to 2 fades in to full at 1 and out
            // again. For example, 1.5 gives alpha 0.5.
            val alpha = if (animatedValue > 1) {
                2.0f - animatedValue
            } else {
                animatedValue
            }
            alpha.let {
                setAlpha(it)
            }
            invalidate()
        }

        override fun onAnimationStart(animation: Animator) {
        }

        /**
         * Both end and cancel leave the view invisible, and its alpha stays at the last value set.
         */
        override fun onAnimationEnd(animation: Animator) {
            visibility = INVISIBLE
        }
        override fun onAnimationCancel(animation: Animator) {
            visibility = INVISIBLE
        }
        override fun onAnimationRepeat(animation: Animator) {
        }

    }

    /**
     * The JvmName keeps this method apart on the JVM from the setAnnoViewRect setter that the var
     * annoViewRect already generates. The passed Rect itself is stored, so later changes made by
     * the caller show through.
     */
    @JvmName("applyAnnoViewRect")
    fun setAnnoViewRect(rect: Rect) {
        annoViewRect = rect
    }

    companion object {
        /**
         * Seeds a new Random with the current time in milliseconds, so calls within the same
         * millisecond return the same colour. Alpha is 222 for a blink and otherwise 100 to 177.
         * Each RGB channel is 0 to 255.
         */
        fun randomColor(isBlink: Boolean): Int {
            val time = Date().time
            val rnd = Random(time)
            return Color.argb(
                if (isBlink) 222 else rnd.nextInt(0x64, 178),
                rnd.nextInt(0x00, 256),
                rnd.nextInt(0x00, 256),
                rnd.nextInt(0x00, 256)
            )
        }
    }
}
