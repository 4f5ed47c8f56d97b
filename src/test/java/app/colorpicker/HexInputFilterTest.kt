package app.colorpicker

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The custom-colour hex field keeps only hex digits of what is typed or pasted. */
@RunWith(RobolectricTestRunner::class)
class HexInputFilterTest {

    @Test
    fun hexFieldKeepsOnlyHexDigits() {
        val field = EditText(RuntimeEnvironment.getApplication())
        field.filters = arrayOf(HexInputFilter())

        field.setText("#1a2B3g")
        assertEquals("1a2B3", field.text.toString())

        // Nothing to keep: the edit is refused and the text stays as it was.
        field.text.append("xyz")
        assertEquals("1a2B3", field.text.toString())
    }
}
