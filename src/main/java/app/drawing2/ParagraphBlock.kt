/*
 * Wraps a Paragraph for JSON output under the key "p", and builds such blocks from word-wrapped
 * lines. buildParagraphs first groups the lines into batches, closing a batch at each line that
 * contains a newline. It then turns each batch into one paragraph with running word counts.
 */
package app.drawing2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Represents a paragraph within a text block.
 */
class ParagraphBlock(
    @SerializedName("paragraph")
    @Expose
    val paragraph: Paragraph
) {

    fun copy(): ParagraphBlock {
        val paragraphCopy = this.paragraph.copy()
        return ParagraphBlock(paragraphCopy)
    }

    @Throws(IOException::class)
    fun writeJson(writer: JsonWriter?) {
        if (writer == null) {
            return
        }
        writer.beginObject()
        writer.name("p")
        // The paragraph writes its own object as the value of "p".
        this.paragraph.writeJson(writer)
        writer.endObject()
    }

    companion object ParagraphFactory {
        fun buildParagraphs(
            jstyle: TextStyle,
            wordwrapLines: List<CharSequence>
        ): ArrayList<ParagraphBlock> {
            val paragraphs: ArrayList<ParagraphBlock> = ArrayList<ParagraphBlock>()

            val lineLists: ArrayList<ArrayList<String>> = ArrayList()
            var batch: ArrayList<String> = ArrayList()

            for (wrappedLine in wordwrapLines) {
                val line = wrappedLine.toString()
                batch.add(line)
                if (line.contains("\n")) {
                    // End of a batch.
                    lineLists.add(batch)
                    batch = ArrayList()
                }
            }

            // Lines after the last newline still form a final paragraph.
            if (!batch.isEmpty()) {
                lineLists.add(batch)
            }

            var paragraphCount = 1
            for (lines in lineLists) {
                val blocks = ArrayList<StyledText>()

                var currentWordCount = 0
                val wordCounts = ArrayList<Int>()
                for (i in (0 until lines.size)) {
                    val line = lines.getOrElse(i) { null } ?: continue
                    // Empty lines add no count but still become spans, so there can be fewer
                    // counts than spans. Counts run on across lines; e.g. "ab cd " then "ef\n"
                    // split into 4 and 2 pieces, giving [4, 6].
                    if (line.isNotEmpty()) {
                        val words = Paragraph.WordSplitter.split(line)
                        currentWordCount += words.size
                        wordCounts.add(currentWordCount)
                    }
                    // Each span gets its own copy of jstyle, so later style edits stay per span.
                    blocks.add(
                        StyledText(
                            text = line,
                            style = TextStyle(jstyle)
                        )
                    )
                }

                // Offsets number the paragraphs from 1 in batch order.
                val paragraph = Paragraph(
                    offset = paragraphCount,
                    spans = blocks,
                    reflow = wordCounts
                )
                paragraphCount += 1

                paragraphs.add(
                    ParagraphBlock(
                        paragraph = paragraph
                    )
                )
            }

            return paragraphs
        }
    }
}
