package dragitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * The floating copy of an item being dragged out of a drag list. Its view is added to the list's
 * host above the list; it shows a snapshot of the picked item and follows the finger.
 */
public class DragItemOverlay {

    public boolean canDragHorizontally = true;
    public boolean canDragVertically = true;

    private final View dragView;
    private boolean snapToTouch = true;
    private boolean snapToPadding;
    private boolean visibleWhileDragging = true;
    /** Bounds the copy stays in, or null when it may go anywhere. */
    private View boundsView;
    private float touchOffsetX;
    private float touchOffsetY;
    private float startX;
    private float startY;

    public DragItemOverlay(Context context) {
        dragView = new View(context);
        dragView.setVisibility(View.GONE);
    }

    /** The view added to the host; all three names stand for it. */
    public View getDragView() {
        return dragView;
    }

    public View getOverlayView() {
        return dragView;
    }

    public View getDragItemView() {
        return dragView;
    }

    public View getSourceView() {
        return dragView;
    }

    public boolean canDragHorizontally() {
        return canDragHorizontally;
    }

    public void setCanDragHorizontally(boolean can) {
        canDragHorizontally = can;
    }

    public boolean canDragVertically() {
        return canDragVertically;
    }

    public void setCanDragVertically(boolean can) {
        canDragVertically = can;
    }

    public boolean isSnapToTouch() {
        return snapToTouch;
    }

    /** With snap, the copy is centred on the finger; without, it keeps the grab offset. */
    public void setSnapToTouch(boolean snap) {
        snapToTouch = snap;
    }

    /** Keeps the copy inside the host's padding. */
    public void setSnapToPadding(boolean snap) {
        snapToPadding = snap;
    }

    /** Whether the copy is shown while dragging (the host may draw its own image instead). */
    public void setVisible(boolean visible) {
        visibleWhileDragging = visible;
    }

    public void setup(boolean visible) {
        setVisible(visible);
    }

    /**
     * Takes a snapshot of {@code itemView}, sizes the copy to it and puts it under the finger at
     * (x, y), in the host's coordinates.
     */
    public void startDrag(View itemView, float x, float y, View bounds) {
        boundsView = bounds;
        int width = itemView.getWidth();
        int height = itemView.getHeight();
        if (width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            itemView.draw(new Canvas(bitmap));
            dragView.setBackground(new BitmapDrawable(itemView.getResources(), bitmap));
        }
        ViewGroup.LayoutParams params = dragView.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            dragView.setLayoutParams(params);
        }
        dragView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        dragView.layout(0, 0, width, height);

        // The item's place in the host: its position in the list plus the list's own offset.
        View list = (View) itemView.getParent();
        startX = itemView.getX() + (list != null ? list.getX() : 0f);
        startY = itemView.getY() + (list != null ? list.getY() : 0f);
        touchOffsetX = x - startX;
        touchOffsetY = y - startY;
        dragView.setX(startX);
        dragView.setY(startY);
        dragView.setVisibility(visibleWhileDragging ? View.VISIBLE : View.INVISIBLE);
        setPosition(x, y);
    }

    /** Moves the copy after the finger at (x, y), along the allowed axes only. */
    public void setPosition(float x, float y) {
        float left = snapToTouch ? x - dragView.getWidth() / 2f : x - touchOffsetX;
        float top = snapToTouch ? y - dragView.getHeight() / 2f : y - touchOffsetY;
        if (!canDragHorizontally) {
            left = startX;
        }
        if (!canDragVertically) {
            top = startY;
        }
        View host = (View) dragView.getParent();
        if (boundsView != null) {
            left = clamp(left, boundsView.getX(), boundsView.getX() + boundsView.getWidth() - dragView.getWidth());
            top = clamp(top, boundsView.getY(), boundsView.getY() + boundsView.getHeight() - dragView.getHeight());
        } else if (snapToPadding && host != null) {
            left = clamp(left, host.getPaddingLeft(), host.getWidth() - host.getPaddingRight() - dragView.getWidth());
            top = clamp(top, host.getPaddingTop(), host.getHeight() - host.getPaddingBottom() - dragView.getHeight());
        }
        dragView.setX(left);
        dragView.setY(top);
        dragView.bringToFront();
    }

    public void endDrag() {
        dragView.setVisibility(View.GONE);
        dragView.setBackground(null);
        boundsView = null;
    }

    private static float clamp(float value, float min, float max) {
        return max < min ? min : Math.max(min, Math.min(max, value));
    }
}
