// Stand-in for the GL renderer's rect: draw() copies the program's image, scaled nearest-neighbour,
// into the recording frame buffer, which covers relativeTo; transparent pixels are left out.
package ly.img.android.opengl.canvas

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import kotlin.math.roundToInt

class GlRect {
    private val shape = RectF()
    private val relativeTo = RectF()
    private var program: GlProgramShapeDraw? = null

    fun setShape(shape: RectF, transformation: Matrix?, relativeTo: RectF) {
        this.shape.set(shape)
        transformation?.mapRect(this.shape)
        this.relativeTo.set(relativeTo)
    }

    fun enable(program: GlProgramShapeDraw) { this.program = program }

    fun disable() { program = null }

    fun draw() {
        val target = GlFrameBufferTexture.recording?.pixels ?: return
        val image = program?.image?.pixels ?: return
        val scaleX = target.width / relativeTo.width()
        val scaleY = target.height / relativeTo.height()
        val left = ((shape.left - relativeTo.left) * scaleX).roundToInt()
        val top = ((shape.top - relativeTo.top) * scaleY).roundToInt()
        val width = (shape.width() * scaleX).roundToInt()
        val height = (shape.height() * scaleY).roundToInt()
        for (y in maxOf(top, 0) until minOf(top + height, target.height)) {
            for (x in maxOf(left, 0) until minOf(left + width, target.width)) {
                val color = image.getPixel((x - left) * image.width / width, (y - top) * image.height / height)
                if (Color.alpha(color) != 0) target.setPixel(x, y, color)
            }
        }
    }
}
