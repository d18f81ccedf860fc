/*
 * Names the four corners of a rectangle, one per constant.
 */
package ly.img.android.pesdk.backend.model.constant;

public enum RectEdge {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
