/*
 * Reads the device's desktop mode through reflection on platform members looked up by name.
 * getDexMode asks the "desktopmode" system service for its state, and isSemDesktopEnabled compares
 * a Configuration field with its enabled constant. Caught reflection failures leave the result at
 * NONE or false.
 */
package app.control

import android.annotation.SuppressLint
import android.content.Context
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException

object DexModes {
    // デスクトップモードの状態をリフレクションで取得する
    @SuppressLint("WrongConstant")
    fun getDexMode(context: Context): DexMode {
        // Stays NONE when the service is absent or any reflected lookup or call throws one of the
        // caught exceptions.
        var dexMode: DexMode = DexMode.NONE
        val service =
            context.getApplicationContext().getSystemService("desktopmode")

        try {
            if (service != null) {
                val desktopModeState = service.javaClass.getDeclaredMethod("getDesktopModeState")
                    .invoke(service)
                val stateClass: Class<*> = desktopModeState.javaClass
                val enabledMethod = stateClass.getDeclaredMethod("getEnabled")
                val enabled: Any? =
                    enabledMethod.invoke(desktopModeState)
                val enabledField: Field = stateClass.getDeclaredField("ENABLED")
                // A state equal to the class's ENABLED value maps to classic mode; any other value
                // maps to NEW_DEX_MODE.
                dexMode = if (enabled == enabledField.getInt(stateClass)) {
                    DexMode.CLASSIC_DEX_MODE
                } else {
                    DexMode.NEW_DEX_MODE
                }
            }
        } catch (e: NoSuchFieldException) {
        } catch (e: NoSuchMethodException) {
        } catch (e: IllegalAccessException) {
        } catch (e: InvocationTargetException) {
        }

        return dexMode
    }

    fun isSemDesktopEnabled(context: Context): Boolean {
        val config = context.getResources().getConfiguration()
        try {
            val configClass = config.javaClass
            // True only when the configuration's current value equals the class's enabled
            // constant.
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED")
                    .getInt(configClass) == configClass.getField("semDesktopModeEnabled")
                    .getInt(config)
            ) {
                return true
            }
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        } catch (e: IllegalArgumentException) {
        }

        return false
    }

    var lastCheckTime: Long = 0

    var cached = false
}
