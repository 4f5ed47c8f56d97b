/*
 * Tap position and how far the finger may move before the tap is dropped; a weight of zero or a
 * null position turns that check off.
 */
package app.gesture2;

import android.graphics.PointF;

public final class TapPointData {

   public float weight = 0.0F;
   public PointF position = null;


}
