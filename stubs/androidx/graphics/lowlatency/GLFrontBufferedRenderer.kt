// Stand-in for androidx.graphics:graphics-core (lowlatency.GLFrontBufferedRenderer), which no
// registry here serves. There is no front-buffer access here: each stroke is drawn on a GL thread
// into the SurfaceView's ordinary window surface, whose contents are kept between frames, and
// commit() hands the collected strokes to the double-buffered callback.
package androidx.graphics.lowlatency

import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.graphics.opengl.egl.EGLManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class GLFrontBufferedRenderer<T>(
    surfaceView: SurfaceView,
    private val callback: Callback<T>,
) {
    interface Callback<T> {
        fun onDrawFrontBufferedLayer(eglManager: EGLManager, bufferInfo: BufferInfo, transform: FloatArray, param: T)

        fun onDrawDoubleBufferedLayer(eglManager: EGLManager, bufferInfo: BufferInfo, transform: FloatArray, params: Collection<T>)
    }

    private val eglManager = EGLManager()
    private val glThread = HandlerThread("GLFrontBufferedRenderer").apply { start() }
    private val glHandler = Handler(glThread.looper)
    private val transform = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    // Touched only on the GL thread.
    private val pending = mutableListOf<T>()
    private var holder: SurfaceHolder? = surfaceView.holder
    private var width = surfaceView.width
    private var height = surfaceView.height
    private var surfaceValid = surfaceView.holder.surface?.isValid == true

    @Volatile
    private var released = false

    private val holderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            glHandler.post { surfaceValid = true }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            glHandler.post {
                this@GLFrontBufferedRenderer.width = width
                this@GLFrontBufferedRenderer.height = height
                surfaceValid = true
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Waits so the window surface is gone before the system takes the Surface away.
            val done = CountDownLatch(1)
            val posted = glHandler.post {
                surfaceValid = false
                eglManager.releaseSurface()
                done.countDown()
            }
            if (posted) done.await(SURFACE_WAIT_MS, TimeUnit.MILLISECONDS)
        }
    }

    init {
        surfaceView.holder.addCallback(holderCallback)
    }

    fun isValid(): Boolean = !released

    /** Draws [param] on top of what is already shown and keeps it for the next commit. */
    fun renderFrontBufferedLayer(param: T) {
        if (released) {
            Log.w(TAG, "Attempt to render to front buffered layer when GLFrontBufferedRenderer has been released")
            return
        }
        glHandler.post {
            pending.add(param)
            draw { info -> callback.onDrawFrontBufferedLayer(eglManager, info, transform, param) }
        }
    }

    /** Hands every stroke drawn since the last commit to the double-buffered callback. */
    fun commit() {
        if (released) return
        glHandler.post { commitPending() }
    }

    fun release(cancelPending: Boolean, onReleaseComplete: (() -> Unit)? = null) {
        if (released) {
            Log.w(TAG, "Attempt to release GLFrontBufferedRenderer that is already released")
            return
        }
        released = true
        glHandler.post {
            if (!cancelPending) commitPending()
            pending.clear()
            // The callback may free GL objects, so it runs while the context is still current.
            onReleaseComplete?.invoke()
            eglManager.release()
            holder?.removeCallback(holderCallback)
            holder = null
            glThread.quitSafely()
        }
    }

    private fun commitPending() {
        val params = ArrayList(pending)
        pending.clear()
        draw { info -> callback.onDrawDoubleBufferedLayer(eglManager, info, transform, params) }
    }

    // Runs on the GL thread; nothing is drawn while the surface is missing or EGL is unavailable.
    private fun draw(block: (BufferInfo) -> Unit) {
        val surface = holder?.surface ?: return
        if (!surfaceValid || !surface.isValid || width <= 0 || height <= 0) return
        if (!eglManager.initialize() || !eglManager.makeCurrent(surface)) return
        block(BufferInfo(width, height))
        eglManager.swapAndFlush()
    }

    private companion object {
        const val TAG = "GLFrontBufferedRenderer"
        const val SURFACE_WAIT_MS = 1000L
    }
}
