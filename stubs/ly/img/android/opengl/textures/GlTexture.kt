// Stand-in for the GL renderer's texture: a software texture whose pixels are a Bitmap.
package ly.img.android.opengl.textures

import android.graphics.Bitmap

open class GlTexture(var pixels: Bitmap? = null) {
    val width get() = pixels?.width ?: 0
    val height get() = pixels?.height ?: 0
}
