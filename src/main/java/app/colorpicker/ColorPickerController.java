/*
 * Target that reports or clears a color, or takes a stroke and fill pair with an index.
 */
package app.colorpicker;

public interface ColorPickerController {

    Integer getColor();

    void clear();

    void setRgb(int strokeColor, int fillColor, int index);

}
