package app.config

import java.lang.ref.WeakReference

class ParagraphNode : LayoutNode {
    val spans = ArrayList<TextSpan>()

    constructor(): super() {}

    /**
     * Spans are copied one by one so the two paragraphs do not share span objects.
     */
    constructor(origin: LayoutNode) : super(origin) {
        (origin as? ParagraphNode)?.let {
            for(span in it.spans) {
                spans.add(TextSpan(span))
            }
        }
    }

    constructor(parent: WeakReference<LayoutNode>?): super(parent) {}

    fun addSpan(span: TextSpan) {
        spans.add(span)
    }

    /**
     * Returns a new [ParagraphNode] holding the words of this node from word `index` onward,
     * re-tokenized into new [TextSpan]s that keep each original span's style; `this` is left unchanged.
     *
     * Returns `null` when no words remain (for instance, when `index` is greater than or equal to the word count).
     */
    fun splitAt(index: Int) : ParagraphNode? {

        val newNode = ParagraphNode()
        var remaining = index
        var idx = 0
        for(s in spans) {
            // Reaching this branch means word `remaining` falls inside span `s`; spans before it
            // are skipped whole. With spans of 3 and 4 words and index 5, the first subtracts 3
            // leaving 2, and the second starts at its word 2.
            if(remaining - s.words.size < 0) {
                val span0 = TextSpan(s.style)
                span0.words = collectWords(s, remaining, s.words.size-1)
                newNode.addSpan(span0)
                // Every span after the split point is copied in full, keeping its own style.
                for(j in idx+1 until spans.size) {
                    val sj = spans[j]
                    val spanj = TextSpan(sj.style)
                    spanj.words = collectWords(sj, 0, sj.words.size-1)
                    newNode.addSpan(spanj)
                }
                break
            }
            else {
                remaining -= s.words.size
            }
            ++idx
        }

        return when {
            // No span had a word at or past `index`, so nothing is left to split off.
            newNode.spans.size == 0 -> null
            else -> newNode
        }
    }


    companion object {
        /** The words of [span] from [start] to [end]; a break before a word joins it to the previous one. */
        @JvmStatic
        fun collectWords(span: TextSpan, start: Int, end: Int): ArrayList<String> {
            val words = ArrayList<String>()
            for(idx in start..end) {
                val next: List<String> = when {
                    // a break before this word joins it with the previous token
                    span.breaks.contains(idx-1) && words.isNotEmpty() -> {
                        val last = words.last()
                        val conjoint = String.format("%s%s", last, span.words[idx])
                        // Removes the last token, the one being joined.
                        words.removeAt(words.size - 1)
                        // The joined text is re-tokenized, so punctuation inside it is split out
                        // again.
                        WordSplitter.tokenize(conjoint)
                    }
                    else -> WordSplitter.tokenize(span.words[idx])
                }

                words.addAll(next)
            }
            return words
        }
    }

    object WordSplitter {
        fun tokenize(charList: String): ArrayList<String> {

            val word = ArrayList<String>()

            // Flushes a non-empty buffer as a word and starts a fresh one; an empty buffer is
            // returned as is.
            fun accumulate(prev: StringBuilder): StringBuilder {
                if(prev.length > 0) {
                    word.add(prev.toString())
                    return StringBuilder()
                }
                return prev
            }

            var buffer = StringBuilder()
            for(i in charList.indices) {
                val c = charList[i]
                // Line feed and carriage return end the current word and are dropped, never
                // emitted as tokens.
                val splitLine = c == (0x0A).toChar() || c == (0x0D).toChar()
                var split = splitLine
                // characters that are not kept inside a word
                var standalone = splitLine
                val splitSpace = c == (0x20).toChar()
                if(splitSpace) {
                    split = true
                    standalone = true
                }
                // Characters outside these ranges are emitted as single-character tokens instead
                // of joining a word.
                val validUnicode: Boolean =
                    when (c.code) {
                        in 32..127 -> true
                        in 128..255 -> true // Latin-1 supplement
                        in 256..383 -> true // Latin Extended-A
                        in 384..591 -> true // Latin Extended-B
                        in 880..1023 -> true // Greek and Coptic
                        in 7680..7935 -> true // Latin Extended Additional
                        in 7936..8191 -> true // Greek Extended
                        in 11360..11391 -> true // Latin Extended-C
                        in 42720..43007 -> true // Latin Extended-D
                        in 43824..43887 -> true // Latin Extended-E
                        in 65856..65935 -> true // Ancient Greek Numbers, beyond the Char range
                        else -> false
                    }
                if(!validUnicode) {
                    standalone = true
                }
                // The ASCII space through '/' range also covers space, so a space is emitted as
                // its own token.
                val breakSymbol =
                    when (c) {
                        ':',
                        '.',
                        ',',
                        '"',
                        '\'',
                        '!',
                        '?',
                        ';',
                        '/',
                        '#',
                        '(',
                        ')',
                        '|',
                        '[',
                        ']',
                        '{',
                        '}',
                        '-',
                        '`',
                        '~',
                        '\u2019',
                        '\u2018',
                        '\u2018' -> true
                        '\u2012',
                        '\u2013',
                        '\u2014' -> true // figure dash, en-dash, em-dash
                        in ' '..'/', // space - /
                        in ':'..'@', // : - @
                        in '['..'`', // [ - `
                        in '{'..'\u007f', // { - (DEL)
                        in '\u00a1'..'\u00bf', // punctuation marks
                        -> true
                        else -> false
                    }
                if (breakSymbol) {
                    split = true
                    standalone = true
                }

                if (split) {
                    buffer = accumulate(buffer)
                }
                else if (!standalone) {
                    buffer.append(c)
                }

                // Standalone characters other than line breaks become their own token after
                // flushing the word before them.
                if (standalone && !splitLine) {
                    buffer = accumulate(buffer)
                    word.add(c.toString())
                }
            }

            if (buffer.length > 0) {
                word.add(buffer.toString())
            }
            else if(charList == "") {
                word.add("")
            }

            return word
        }
    }
}
