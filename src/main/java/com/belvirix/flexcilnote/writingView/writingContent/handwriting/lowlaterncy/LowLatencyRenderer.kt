/*
 * Draws pen strokes into the front-buffered layer of an androidx GLFrontBufferedRenderer and wipes
 * them again once the page beneath has caught up. submit() forwards one GlFbrDrawInfo per frame to
 * onDrawFrontBufferedLayer. That callback first repaints older strokes from pendingDraws in
 * transparent color, then draws the new stroke and queues it for a later erase. requestRelease()
 * commits the layer, and the double-buffered callback clears everything and resets the shared
 * state. The swap count grows or shrinks between 1 and 6 depending on how late each frame arrives.
 */
package com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Log

import app.draw.bezier.BezierLineRenderer
import app.draw.bezier.GlFbrDrawInfo
import app.draw.bezier.PreviousDrawInfo

import androidx.graphics.lowlatency.BufferInfo
import androidx.graphics.lowlatency.GLFrontBufferedRenderer
import androidx.graphics.opengl.egl.EGLManager

import kotlin.math.max
import kotlin.math.min

class LowLatencyRenderer : GLFrontBufferedRenderer.Callback<GlFbrDrawInfo> {
    /**
     * Assigned outside this class; while it is null, submit() and requestRelease() reach no
     * renderer and draw nothing.
     */
    var frontBufferedRenderer: GLFrontBufferedRenderer<GlFbrDrawInfo>? = null

    val projectionMatrix = FloatArray(16)
    /**
     * Projection times the buffer transform, rebuilt by setViewport() at the start of both
     * callbacks and handed to every line draw.
     */
    val mvpMatrix = FloatArray(16)

    val lineRenderer: BezierLineRenderer = BezierLineRenderer()

    var clipRect: RectF? = null
    var drawingArea = RectF(0f, 0f, 0f, 0f)
    var drawingOffset = PointF(0f, 0f)
    /**
     * Gates submit() so at most one front-buffered request is outstanding; it is cleared when the
     * frame is drawn or when the drawing area is updated.
     */
    var renderPending: Boolean = false
    var pointCount: Int = 0
    var releaseRequested: Boolean = false

    val maxSwapCount = 6
    val minSwapCount = 1
    /**
     * Passed to every stroke draw and stored with it; kept between minSwapCount and maxSwapCount,
     * and reset to 1 when the layer is committed.
     */
    var swapCount = minSwapCount
    var backbufferTime: Long = 0

    /** The last stroke point the page itself has drawn; the overlay starts a few points before it. */
    var lastPointIndex: Int
        get() = pointCount
        set(value) { pointCount = value }

    /** When the page last drew the stroke; overlay strokes newer than that are not erased yet. */
    var lastDrawTime: Long
        get() = backbufferTime
        set(value) { backbufferTime = value }

    /**
     * Strokes already drawn on the front buffer that still have to be painted over; it is emptied
     * when the double-buffered layer clears.
     */
    val pendingDraws = mutableListOf<PreviousDrawInfo>()

    override fun onDrawFrontBufferedLayer(
        eglManager: EGLManager,
        bufferInfo: BufferInfo,
        transform: FloatArray,
        param: GlFbrDrawInfo
    ) {
        // Reset first, so a submit() arriving during this frame is accepted for the next one.
        renderPending = false
        setViewport(bufferInfo.width, bufferInfo.height, transform)

        val currentTime = System.currentTimeMillis()
        // Example: at time 1000 the threshold is 982, so an entry stamped 990 survives this frame,
        // while one stamped 980 is painted over.
        val threshold = currentTime - 18
        // Earlier strokes are erased with a transparent color unless they are too recent
        val skipDrawList = pendingDraws.filter {
            if (threshold < it.drawnOnBackbufferTime) {
                Log.d("FBR_TEST", "Skip for Blink")
                false
            }
            else {
                ensureLineRenderer().draw(mvpMatrix, it.drawInfo.points, Color.valueOf(Color.TRANSPARENT), it.drawnInterval)
                true
            }
        }
        // The filtered list holds the entries that were painted transparent; removing them leaves
        // only the too-recent ones for a later frame.
        pendingDraws.removeAll(skipDrawList)

        ensureLineRenderer().draw(mvpMatrix, param.points, param.color, swapCount)

        // Stored with the swap count and page draw time current at this moment, so a later frame
        // can erase it.
        pendingDraws.add(PreviousDrawInfo(param, swapCount, backbufferTime))

        val gap = currentTime - param.timestamp

        // Example: with swapCount 3, a gap of 5 ms gives 2 and a gap of 12 ms gives 4; the min and
        // max keep the result between 1 and 6.
        if (gap < 10) {
            swapCount = min(maxSwapCount, max(minSwapCount, swapCount - 1))
        }
        else {
            swapCount = min(maxSwapCount, max(minSwapCount, swapCount + 1))
        }
    }

    override fun onDrawDoubleBufferedLayer(
        eglManager: EGLManager,
        bufferInfo: BufferInfo,
        transform: FloatArray,
        params: Collection<GlFbrDrawInfo>
    ) {
        releaseRequested = false
        setViewport(bufferInfo.width, bufferInfo.height, transform)
        // Fully transparent clear, so the committed layer shows nothing over the page.
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Everything was just cleared, so no queued stroke needs erasing any more.
        pendingDraws.clear()
        swapCount = minSwapCount
    }

    fun requestRelease() {
        // A second request before the double-buffered callback has run is ignored, so only one
        // commit is in flight at a time.
        if (!LowLatencySurfaceView.SdkSupport.isAvailable || releaseRequested) {
            return
        }
        releaseRequested = true
        // The commit hands the drawn strokes to the clear callback, which resets releaseRequested.
        frontBufferedRenderer?.commit()
    }

    fun setViewport(width: Int, height: Int, transform: FloatArray) {
        GLES20.glViewport(0, 0, width, height)
        // Maps buffer pixels 0..width and 0..height onto clip space, so stroke coordinates can be
        // given in pixels.
        Matrix.orthoM(projectionMatrix, 0, 0f, width.toFloat(), 0f, height.toFloat(), -1f, 1f)
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, transform, 0)
    }

    fun ensureLineRenderer(): BezierLineRenderer {
        return lineRenderer.apply {
            // Builds the shader program only once; later calls return the renderer as is until
            // something clears ready.
            if (!ready) {
                release()
                val vertexShader =
                    GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER).also {
                        GLES20.glShaderSource(
                            it, """
            uniform mat4 uMVPMatrix;
            attribute vec4 vPosition;
            void main() { // the matrix must be included as a modifier of gl_Position
              gl_Position = uMVPMatrix * vPosition;
            }
            """
                        )
                        GLES20.glCompileShader(it)
                    }
                val fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER).also {
                    GLES20.glShaderSource(
                        it, """
            precision mediump float;
            uniform vec4 vColor;
            void main() {
              gl_FragColor = vColor;
            }                
            """
                    )
                    GLES20.glCompileShader(it)
                }

                this.vertexShader = vertexShader
                this.fragmentShader = fragmentShader

                program = GLES20.glCreateProgram().also {
                    GLES20.glAttachShader(it, vertexShader)
                    GLES20.glAttachShader(it, fragmentShader)
                    GLES20.glLinkProgram(it)
                }

                positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
                mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix")
                colorHandle = GLES20.glGetUniformLocation(program, "vColor")
                // The program is made current here only when it is built; draws afterwards rely on
                // it staying in use.
                GLES20.glUseProgram(program)
                GLES20.glLineWidth(1f)
                ready = true
            }
        }
    }

    fun submit(drawInfo: GlFbrDrawInfo) {
        // A draw requested while one is still pending is dropped, not queued.
        if (renderPending) {
            return
        }
        renderPending = true
        frontBufferedRenderer?.renderFrontBufferedLayer(drawInfo)
    }
}
