/*
 * Static helpers, callable from Java as plain static methods through @JvmStatic, each wrapping a
 * single platform or library call: view inflation, interpolator and ObjectAnimator setup, string
 * concatenation and formatting, verbose logging, a file check and lookups returning sticker
 * providers, file items and service configs. The helpers keep no state of their own, so they can
 * be called in any order; only the StringBuilder arguments are changed in place.
 */
package androidx.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import com.amplifyframework.logging.Logger
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider
import app.drawing.model.AnnotationType
import app.sticker.StickerProviderHolder
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.text.ServiceConfig

class ActivityUtils {

    companion object {

        @JvmStatic
        fun inflateView(parent: ViewGroup, description: String, id: Int,
                         header: ViewGroup?, sayIt: Boolean): View {
            // The inflater comes from parent's context but inflates into header; with sayIt true
            // and a non-null header, the new view is attached and inflate returns header instead
            // of it.
            return LayoutInflater.from(parent.context).inflate(id, header, sayIt)
        }


        @JvmStatic
        fun withAccelerateInterpolator(animator: ViewPropertyAnimator): ViewPropertyAnimator {
            // setInterpolator returns the same animator, so callers can keep chaining on the
            // result.
            return animator.setInterpolator(AccelerateInterpolator())
        }

        @JvmStatic
        fun createStickerItem(): StickerProvider {
            return StickerProviderHolder().getStickerAdapter()
        }


        @JvmStatic
        fun concatWithInt(path: String, value: Int, path1: String): String {
            // The Int is rendered in decimal, so "a", 5, "b" gives "a5b".
            return path + value  + path1
        }

        @JvmStatic
        fun concatWithException(path: String, exception: Exception?, text: String): String {
            // A null exception is rendered as "null", so "x", null, "y" gives "xnully"; otherwise
            // its toString is inserted.
            return path + exception  + text
        }

        @JvmStatic
        fun concat(path: String, value: String): String {
            return path + value
        }

        @JvmStatic
        fun concatThree(first: String, value: String, text: String): String {
            return first + value + text
        }

        @JvmStatic
        fun appendIntAndString(label: StringBuilder, value: Int, text: String): String {
            // label is changed in place, so later appends to the same builder build on this text.
            label.append(value).append(text)
            return label.toString()
        }

        @JvmStatic
        fun appendChain(
            context: StringBuilder,
            uri: String,
            label: StringBuilder,
            flag: String,
            description: String
        ): String {
            // Order matters: context is extended first and then copied whole into label, so
            // context "a", uri "b", label "x", flag "!" returns "xab!" and leaves context as "ab".
            context.append(uri)
            label.append(context.toString())
            label.append(flag)
            return label.toString()
        }

        @JvmStatic
        fun formatChecked(tag: Array<Any?>, key: Int, PATTERN: String, account: String, accountType: String): String {
            // copyOf truncates tag to key elements or pads with nulls, so tag [1,2,3], key 2,
            // "%d-%d" gives "1-2"; a negative key throws.
            return String.format(PATTERN, *java.util.Arrays.copyOf(tag, key))
        }

        @JvmStatic
        fun formatWithChecks(
            tag: Array<Any?>,
            key: Int,
            PATTERN: String,
            account: String,
            accountType: String,
            description: String,
            descriptionName: String
        ): String {
            // Same truncation and padding of tag as formatChecked.
            return String.format(PATTERN, *java.util.Arrays.copyOf(tag, key))
        }

        // Every caller hands a document key (the "docKey" it names), not a file-item key.
        @JvmStatic
        fun findFileItem(key: DocumentManager, message: String, compositeKey: String, Entity: String): FileItem? {
            // The result is nullable, so callers must handle a missing item.
            return app.pdf.session.CacheRegistry.findDocumentItem(Entity)
        }

        @JvmStatic
        fun createSettings(value: Boolean, screen: String, name: String): ServiceConfig {
            return ServiceConfig(value)
        }

        // Any non-null argument is rejected as a failed cast.
        @JvmStatic
        fun assertNotCast(interaction: Any?) {
            if (interaction != null) {
                throw ClassCastException()
            }
        }


        @JvmStatic
        fun logVerbose(message: String, extra: String, flag: String, result: Logger) {
            // The message is concatenated before the call, even when verbose output is off.
            result.verbose(message + extra + flag)
        }

        @JvmStatic
        fun appendAll(
            element: StringBuilder,
            screen: String,
            identifier: String,
            category: String,
            event: String
        ) {
            element.append(screen)
            element.append(identifier)
            element.append(category)
            element.append(event)
        }

        @JvmStatic
        fun containsValue(type: AnnotationType, payload: Set<Any>): Boolean {
            return type.value in payload
        }

        @JvmStatic
        fun fileExists(path: String): Boolean {
            // Also returns true when the path names a directory.
            return java.io.File(path).exists()
        }

        // Always throws, whatever the arguments.
        @JvmStatic
        fun fail(min: Int, max: Int, type: Class<*>?) {
            throw NullPointerException()
        }

        @JvmStatic
        fun animateProperty(button: ImageButton, property: String, fromX: FloatArray, toX: Long) {
            // fromX is spread as the animation's values; a single value animates from the
            // property's current value to it, and toX sets the duration in milliseconds.
            val anchor = android.animation.ObjectAnimator.ofFloat(button, property, *fromX)
            anchor.duration = toX
            anchor.start()
        }

        @JvmStatic
        fun joinStrings(repeated: String, path: String, key: String): String {
            return repeated + path + key
        }
    }
}
