/*
 * Pixel dimensions of an image; aspect is width over height.
 */
package ly.img.android.pesdk.backend.model

class ImageSize(val width: Int, val height: Int) {
    val aspect get() = width.toFloat() / height
}
