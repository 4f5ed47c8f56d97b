package le

/** Page object type codes as pdfium reports them (PDFObjectItem.type). */
enum class DocKeyRunnable(val value: Int) {
    UNKNOWN(0),
    TEXT(1),
    PATH(2),
    IMAGE(3),
    SHADING(4),
    FORM(5)
}
