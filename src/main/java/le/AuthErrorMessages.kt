package le

/** A text line: the words of one pdfium text line, in order. */
class AuthErrorMessages : FloatPoint()
