/*
 * Receives a color, as a packed int, when it is previewed.
 */
package app.colorpicker;

public interface ColorPreviewListener {

    void onPreview(int color);

}
