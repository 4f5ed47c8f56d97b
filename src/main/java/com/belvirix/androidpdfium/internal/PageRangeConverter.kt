package com.belvirix.androidpdfium.internal

class PageRangeConverter {
    companion object {
        /**
         * Convert set of page indexes to string of page ranges.
         * This implementation always use "," as a delimiter instead of "-".
         * According to FPDF_ImportPages,
         * the strings should be ranges selecting pages, e.g. "1,3,5-7". The first page is one.
         */
        fun setToRangeString(set: Set<PageIndex>): String {
            // Sorting makes the output ascending whatever order the set iterates in; indexes {4,
            // 0, 2} become "1,3,5". An empty set gives an empty string.
            return set.sorted().joinToString(separator = ",") {
                (it + 1).toString()
            }
        }

        /**
         * Convert list of page indexes to string of page ranges.
         * This implementation always use "," as a delimiter instead of "-".
         * According to FPDF_ImportPages,
         * the strings should be ranges selecting pages, e.g. "1,3,5-7". The first page is one.
         */
        fun setToRangeString(list: List<PageIndex>): String {
            // Unlike the set overload, order and duplicates are kept as given, so [2, 0, 2]
            // becomes "3,1,3".
            return list.joinToString(separator = ",") {
                (it + 1).toString()
            }
        }
    }
}
