/*
 * Callback that receives one color, passed as a packed int.
 */
package app.colorpicker;

public interface ColorCallback {

    void accept(int color);


}
