/*
 * Gets and sets a stroke color and a fill color, each boxed.
 */
package app.colorpicker;

public interface DualColorAccessor {

    Integer getStrokeColor();

    void setStrokeColor(Integer num);

    Integer getFillColor();

    void setFillColor(Integer num);

}
