// Stand-in for the GL renderer's shape program: it holds the image that a GlRect draws.
package ly.img.android.opengl.programs

import ly.img.android.opengl.textures.GlTexture

class GlProgramShapeDraw {
    var image: GlTexture? = null

    fun setUniformImage(texture: GlTexture) { image = texture }
}
