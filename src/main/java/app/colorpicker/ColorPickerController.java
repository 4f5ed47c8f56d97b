package app.colorpicker;

/**
 * getColor returns an Integer, so null is possible, for example after clear.
 */
public interface ColorPickerController {

    Integer getColor();

    void clear();

    void setRgb(int i, int i2, int i3);

}
