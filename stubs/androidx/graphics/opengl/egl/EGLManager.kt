// Stand-in for androidx.graphics:graphics-core (opengl.egl.EGLManager), which no registry here
// serves: owns the EGL display, context and window surface the renderer draws with.
package androidx.graphics.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

class EGLManager {
    var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private set
    var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
        private set
    var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
        private set
    private var eglConfig: EGLConfig? = null

    /** Sets up an RGBA8888 GLES2 context; false when the device gives no usable EGL. */
    internal fun initialize(): Boolean {
        // Unlike the library, whose initialize only sets up the display and leaves the config and
        // context to loadConfig and createContext, this one does all three.
        if (eglContext != EGL14.EGL_NO_CONTEXT) return true
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) return false
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return false
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) return false
        val context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        if (context == null || context == EGL14.EGL_NO_CONTEXT) return false
        eglDisplay = display
        eglConfig = configs[0]
        eglContext = context
        return true
    }

    /**
     * Makes [surface] current. Its contents are kept across swaps, so strokes drawn earlier stay
     * on screen as they would on a front buffer.
     */
    internal fun makeCurrent(surface: Surface): Boolean {
        // Once a window surface exists, the surface argument is ignored and the first surface
        // stays current until releaseSurface; the library's makeCurrent takes an EGLSurface and
        // makes that one current.
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            val created = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
            if (created == null || created == EGL14.EGL_NO_SURFACE) return false
            EGL14.eglSurfaceAttrib(eglDisplay, created, EGL14.EGL_SWAP_BEHAVIOR, EGL14.EGL_BUFFER_PRESERVED)
            eglSurface = created
        }
        return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    internal fun swapAndFlush() {
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    }

    internal fun releaseSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            eglSurface = EGL14.EGL_NO_SURFACE
        }
    }

    internal fun release() {
        releaseSurface()
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            eglContext = EGL14.EGL_NO_CONTEXT
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay)
            eglDisplay = EGL14.EGL_NO_DISPLAY
        }
    }
}
