/*
 * Gathers static helpers for arithmetic, hash combining, string building, formatting and object
 * creation. Callers such as BackEventData.toString use them to finish a StringBuilder chain.
 * Several helpers append to a builder that the caller passes in and then return text or a new
 * builder, so the caller's builder is changed as a side effect.
 */
package androidx.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.util.Log
import com.belvirix.flexcilnote.activities.WritingViewActivity
import java.io.File
import java.util.Arrays

class ValueUtils {


    companion object {
        @JvmStatic
        fun mapRange(value: Float, fromStart: Float, toStart: Float, fromEnd: Float, toEnd: Float): Float {
            // The offset from fromStart is scaled by toStart / fromEnd and then toEnd is added:
            // value 5, fromStart 0, toStart 10, fromEnd 20 and toEnd 1 give 5 × 10 / 20 + 1 = 3.5.
            // A fromEnd of 0 gives Infinity or NaN instead of throwing.
            return (value - fromStart) * toStart / fromEnd + toEnd
        }

        @JvmStatic
        fun hashString(s: String, start: Int, multiplier: Int): Int {
            // Combines an existing hash with the string's hash: start 1, "a" (hashCode 97) and
            // multiplier 31 give (1 + 97) × 31 = 3038. Int overflow wraps silently.
            return (start + s.hashCode()) * multiplier
        }

        @JvmStatic
        fun hashList(list: List<*>, start: Int, multiplier: Int): Int {
            return (start + list.hashCode()) * multiplier
        }

        @JvmStatic
        fun createCanvas(bitmap: Bitmap, nullMessage: String, canvasBitmap: Bitmap): Canvas {
            return Canvas(canvasBitmap)
        }

        @JvmStatic
        fun createFile(dir: String, dirParamName: String, fileName: String): File {
            return File(fileName)
        }

        @JvmStatic
        fun getSystemServiceChecked(activity: WritingViewActivity, activityParamName: String, binder: IBinder, binderParamName: String, serviceName: String, nullMessage: String): Any {
            // Context.getSystemService returns null for an unknown service name, so !! throws
            // NullPointerException in that case.
            return activity.getSystemService(serviceName)!!
        }

        @JvmStatic
        fun concatInt(s: String, ch: Int): String {
            // ch is appended as decimal digits, not as a character, so 65 appends "65".
            return StringBuilder(s).append(ch).toString()
        }

        @JvmStatic
        fun concatStrings(s1: String, s2: String): String {
            return s1 + s2
        }

        @JvmStatic
        fun appendIntChar(stringBuilder: StringBuilder, ch: Int, separator: Char): String {
            // The caller's builder is changed: a builder holding "x=", with 3 and '}', ends as
            // "x=3}", and the same text is returned.
            stringBuilder.append(ch)
            stringBuilder.append(separator)
            return stringBuilder.toString()
        }

        @JvmStatic
        fun appendStrings(stringBuilder: StringBuilder, s1: String, s2: String): String {
            stringBuilder.append(s1)
            stringBuilder.append(s2)
            return stringBuilder.toString()
        }

        @JvmStatic
        fun formatChecked(args: Array<out Any?>, count: Int, s: String, nullMessage: String): String {
            // Arrays.copyOf pads with nulls, which print as "null", when count exceeds args.size,
            // and drops trailing arguments when count is smaller; a negative count throws.
            // Formatting uses the default locale.
            return String.format(s, *Arrays.copyOf(args, count))
        }

        @JvmStatic
        fun formatAndCheck(args: Array<Any?>, count: Int, s: String, resultMessage: String, value: String, valueParamName: String, resultParamName: String): String {
            return String.format(s, *Arrays.copyOf(args, count))
        }

        @JvmStatic
        fun buildString(prefix: String, mid: Int, suffix: String): StringBuilder {
            return StringBuilder(prefix).append(mid).append(suffix)
        }

        @JvmStatic
        fun buildStringPair(prefix1: String, mid1: Int, prefix2: String, mid2: Int, suffix: String): StringBuilder {
            return StringBuilder(prefix1).append(mid1).append(prefix2).append(mid2).append(suffix)
        }

        @JvmStatic
        fun appendAndCreate(target: StringBuilder, s: String, separator: Char, accumulator: StringBuilder, newSeed: String): StringBuilder {
            // target gets s and the separator, its whole text is copied into accumulator, and a
            // fresh builder seeded with newSeed is returned for the caller to continue with.
            target.append(s)
            target.append(separator)
            accumulator.append(target.toString())
            return StringBuilder(newSeed)
        }

        @JvmStatic
        fun failNull(value: Any?, unusedFirst: Int, unusedSecond: Int, unusedThird: Int) {
            // Always throws, whatever the arguments, so this method never returns normally.
            throw NullPointerException()
        }

        @JvmStatic
        fun logFormatted(args: Array<out Any?>, count: Int, s: String, nullMessage: String, tag: String) {
            // Formats the message the same way as formatChecked and logs it at debug level under
            // tag.
            Log.d(tag, String.format(s, *Arrays.copyOf(args, count)))
        }
    }


}
