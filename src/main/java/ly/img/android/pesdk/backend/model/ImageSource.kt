/*
 * Wraps a Bitmap, giving its size and a filtered copy scaled to a requested width and height.
 */
package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap

/** An image made from a Bitmap. */
class ImageSource(private val bitmap: Bitmap) {
    val size get() = ImageSize(bitmap.width, bitmap.height)

    fun getBitmap(width: Int, height: Int, isMinimum: Boolean): Bitmap? = Bitmap.createScaledBitmap(bitmap, width, height, true)
}
