// Stand-in for the GL renderer's image texture: it keeps the Bitmap as its pixels.
package ly.img.android.opengl.textures

import android.graphics.Bitmap

class GlImageTexture : GlTexture() {
    fun setBitmap(bitmap: Bitmap) { pixels = bitmap }

    fun setBitmapFromWorker(bitmap: Bitmap) = setBitmap(bitmap)

    object Create {
        fun LINEAR() = GlImageTexture()
    }
}
