package annotation

import android.graphics.PointF
import android.graphics.RectF
import app.drawing.model.AnnotationType
import app.drawing.model.ValidityState
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2

/**
 * Base for saved annotations. The type value is what Gson writes under "type".
 */
open class TypedAnnotation(type: AnnotationType) : Drawable2() {
    @Expose
    @SerializedName("type")
    @get:JvmName("typeValue")
    @set:JvmName("typeValue")
    var type: Int = ValidityState.valid.let { AnnotationType.none.value }

    // Callers use both the property and the accessor form.
    fun getType(): Int = type

    /** The key the annotation list and the editor look the object up by (its [key]). */
    fun getAnnotationKey(): String = key

    fun setType(value: Int) {
        type = value
    }

    /**
     * Transient UI state, excluded from Gson in both directions.
     */
    @Expose(deserialize = false, serialize = false)
    var selected: Boolean = false

    @Expose(deserialize = false, serialize = false)
    var edited: Boolean = false

    /**
     * Replaces the default "none" type with the constructor argument.
     */
    init {
        this.type = ValidityState.valid.let { type.value }
    }

    /**
     * Default is an empty rect. Subclasses with geometry override it.
     */
    open fun getBounds(pageWidth: Float): RectF {
        return RectF()
    }

    fun isHighlighter(): Boolean {
        if (type == AnnotationType.annotationHighlighter.value ||
            type == AnnotationType.drawingHighlighter.value
        )
            return true

        return false
    }

    open fun hitTest(analysisPoint: PointF): Boolean {
        return false
    }

    open fun isPageObject(): Boolean {
        // Only CroppedImageObject counts as a page object unless a subclass overrides this.
        if (this is CroppedImageObject)
            return true
        return false
    }

    open fun onDrag(distanceX: Float, distanceY: Float) {
    }

    /**
     * A new object of the same kind with the same content. Kinds that cannot be duplicated (links
     * come from the PDF itself) return null.
     */
    open fun copy(): Drawable2? = null
}
