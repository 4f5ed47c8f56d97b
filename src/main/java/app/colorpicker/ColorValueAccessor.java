/*
 * Gets and sets one color, boxed so that null can be held.
 */
package app.colorpicker;

public interface ColorValueAccessor {

    Integer getColor();

    void setColor(Integer num);

}
