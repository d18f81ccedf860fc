// Stand-in for the GL renderer's frame buffer: while it records, GlRect draws go into its Bitmap.
package ly.img.android.opengl.textures

import android.graphics.Bitmap

class GlFrameBufferTexture : GlTexture() {
    /** Texture filtering: software pixels have none. */
    fun setBehave(mode: Int) {}

    fun copyFrom(texture: GlTexture) { pixels = texture.pixels?.copy(Bitmap.Config.ARGB_8888, true) }

    fun startRecord(clear: Boolean, color: Int) {
        if (clear) pixels?.eraseColor(color)
        recording = this
    }

    fun stopRecord() { recording = null }

    companion object {
        var recording: GlFrameBufferTexture? = null
    }
}
