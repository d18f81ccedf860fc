package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.RectF;

import java.util.ArrayDeque;

import ly.img.android.pesdk.backend.model.constant.RectEdge;

public class MultiRect extends RectF {
    private static final ArrayDeque<MultiRect> POOL = new ArrayDeque<>();

    public static MultiRect obtain() {
        synchronized (POOL) {
            MultiRect rect = POOL.poll();
            return rect != null ? rect : new MultiRect();
        }
    }

    public void recycle() {
        setEmpty();
        synchronized (POOL) {
            POOL.push(this);
        }
    }

    public float getWidth() {
        return width();
    }

    public float getHeight() {
        return height();
    }

    /**
     * The largest rect with the image's aspect that fits the view size, centred in it.
     */
    public static MultiRect generateCenteredRect(double imageWidth, double imageHeight, double viewWidth, double viewHeight) {
        double scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        double width = imageWidth * scale, height = imageHeight * scale;
        MultiRect rect = obtain();
        rect.set((float) (viewWidth - width) / 2, (float) (viewHeight - height) / 2, (float) (viewWidth + width) / 2, (float) (viewHeight + height) / 2);
        return rect;
    }

    /**
     * Moves the rect, size kept, so that the given corner lands on (x, y), its centre where the edge is null.
     */
    public void setEdgeOffsetTo(RectEdge edge, float x, float y) {
        boolean isLeft = edge == RectEdge.TOP_LEFT || edge == RectEdge.BOTTOM_LEFT;
        boolean isTop = edge == RectEdge.TOP_LEFT || edge == RectEdge.TOP_RIGHT;
        offsetTo(edge == null ? x - width() / 2 : isLeft ? x : x - width(), edge == null ? y - height() / 2 : isTop ? y : y - height());
    }
}
