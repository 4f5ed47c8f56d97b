/*
 * Models one paragraph as an ordered list of styled text runs plus cumulative word counts that
 * mark where each wrapped line ends. WordSplitter cuts text into words, space runs and control
 * characters so that joining the pieces gives the text back. getReflowedLines splits every span
 * this way and cuts the combined list at each count. writeJson writes spans, counts and offset in
 * that order, and copy deep-copies the spans.
 */
package app.drawing2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * A Paragraph is a sequence of [StyledText] elements.
 * The [reflow] entries hold cumulative word counts that
 * mark where each wrapped line of the paragraph ends.
 */
class Paragraph(
    @SerializedName("offset")
    @Expose
    private val offset: Int,
    @SerializedName("spans")
    @Expose
    val spans: ArrayList<StyledText>,
    @SerializedName("reflow")
    @Expose
    private val reflow: ArrayList<Int>
) {

    /**
     * Each span is copied through StyledText.copy and the counts go into a new list, so edits to
     * the copy leave this paragraph's lists untouched.
     */
    fun copy(): Paragraph {
        val spansCopy = ArrayList<StyledText>()
        for (it in this.spans) {
            spansCopy.add(it.copy())
        }
        val copy = ArrayList<Int>()
        for (it in this.reflow) {
            copy.add(it)
        }
        return Paragraph(
            offset = this.offset,
            spans = spansCopy,
            reflow = copy
        )
    }

    fun getReflowedLines(): ArrayList<String> {
        val lines = ArrayList<String>()
        when {
            (this.reflow.isEmpty()) -> {
                lines.add(getText())
            }
            else -> {
                val allWords = ArrayList<String>()
                for (i in this.spans) {
                    val words = WordSplitter.split(i.text)
                    allWords.addAll(words)
                }
                val wordCount = allWords.size
                var start = 0
                for (i in this.reflow) {
                    // Each line covers words from the previous count up to this one, clamped to
                    // the word total; e.g. words "ab", " ", "cd", " ", "ef" with counts [2, 5]
                    // give the lines "ab " and "cd ef".
                    val end = minOf(i, wordCount)
                    val line = StringBuilder()
                    for (index in start until end) {
                        line.append(allWords.get(index))
                    }
                    lines.add(line.toString())
                    // start takes the unclamped count, so a count past the word total leaves every
                    // later line empty.
                    start = i
                }
            }
        }
        return lines
    }

    fun getText(): String {
        val text = StringBuilder()
        val spans = this.spans
        for (i in spans) {
            text.append(i.text)
        }
        return text.toString()
    }

    @Throws(IOException::class)
    fun writeJson(writer: JsonWriter?) {
        if (writer == null) {
            return
        }
        writer.beginObject()
        writer.name("span")
        writer.beginArray()
        for (it in spans) {
            it.writeJson(writer)
        }
        writer.endArray()
        writer.name("reflow")
        writer.beginArray()
        for (i in this.reflow) {
            writer.value(i.toLong())
        }
        writer.endArray()
        writer.name("offset")
        writer.value(this.offset.toLong())
        writer.endObject()
    }

    object WordSplitter {
        fun split(input: String): ArrayList<String> {
            val words = ArrayList<String>()

            val currentWord = StringBuilder()
            // A leading space starts in whitespace mode, so the first space does not emit an empty
            // word.
            var isWhitespace = when {
                (input.isEmpty ()) -> {
                    false
                }
                else -> {
                    input.toCharArray()[0] == ' '
                }
            }

            for (it in input.toCharArray()) {
                val c = it

                if (c == ' ') {
                    if (isWhitespace) {
                        currentWord.append(c.toString())
                    } else {
                        words.add(currentWord.toString())
                        currentWord.setLength(0)
                        currentWord.append(c.toString())
                        isWhitespace = true
                    }
                } else {
                    if (isWhitespace) {
                        words.add(currentWord.toString())
                        currentWord.setLength(0)
                    }
                    // Newline, tab and carriage return each become their own word after the
                    // current word is flushed; that word is empty when they follow another break
                    // or a space run. E.g. "a\nb" gives "a", "\n", "b".
                    when (c) {
                        '\n', '\t', '\r' -> {
                            words.add(currentWord.toString())
                            words.add(c.toString())
                            currentWord.setLength(0)
                        }
                        else -> {
                            currentWord.append(c.toString())
                        }
                    }
                    isWhitespace = false
                }
            }

            // Flush the last word; a trailing control character has already emptied the builder.
            if (currentWord.isNotEmpty()) {
                words.add(currentWord.toString())
            }
            return words
        }
    }
}
