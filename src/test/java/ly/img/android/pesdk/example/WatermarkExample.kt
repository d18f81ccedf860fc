/*
 * Helpers that build a watermark operation over a solid photo, render regions of it and measure
 * the drawn watermark, plus a runnable example driven by system properties. The source lambda
 * hands each request the photo cut to its region, so the operation's result is a tile in region
 * coordinates. The example renders the photo as a grid of tiles, stitches them into a copy and
 * prints the watermark bounds, the count of tiles without watermark pixels and a coarse text
 * picture.
 */
package ly.img.android.pesdk.example

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.StateHandler
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val PHOTO_COLOR = Color.BLUE

/**
 * The size is given as "WxH", such as "400x200"; a string without two numbers throws.
 */
fun solid(size: String, color: Int): Bitmap {
    val (width, height) = size.split("x").map { it.toInt() }
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}

/** Does what the render chain does: the whole photo is visible, and the photo, cut to each requested region, is the source. */
fun watermarkChain(photo: Bitmap, watermark: Bitmap?) = RoxWatermarkOperation().apply {
    // The state handler must be set first, since the settings getter below reads it.
    stateHandler = StateHandler()
    (stateHandler.getStateModel(TransformSettings::class.java) as TransformSettings).cropRect.set(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
    settings.image = watermark?.let { ImageSource(it) }
    // Left and top are truncated to whole pixels; a region reaching outside the photo makes
    // createBitmap throw.
    source = { it.region.run { GlTexture(Bitmap.createBitmap(photo, left.toInt(), top.toInt(), width().toInt(), height().toInt())) } }
}

/**
 * StateHandler keeps one instance per class, so each call returns the same settings object and
 * changes made through it persist.
 */
val RoxWatermarkOperation.settings get() = stateHandler.getStateModel(WatermarkSettings::class.java) as WatermarkSettings

fun region(left: Int, top: Int, right: Int, bottom: Int) = MultiRect.obtain().apply { set(Rect(left, top, right, bottom)) }

/** Renders the region, and in preview again once the background load has flagged the operation dirty. */
fun RoxWatermarkOperation.renderRegion(region: MultiRect, preview: Boolean = false): Bitmap {
    var result = render(Requested(region, null, preview))
    // While the result is marked incomplete, this waits until the operation flags itself dirty and
    // renders the same request again, so the returned pixels come from the last render.
    while (isIncomplete) {
        while (!isDirty) Thread.sleep(5)
        result = render(Requested(region, null, preview))
    }
    return result!!.pixels!!
}

/** The pixel bounds of what is not the photo's colour, null where there is none. */
fun watermarkBounds(bitmap: Bitmap): Rect? {
    val bounds = Rect()
    for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
        // Union with an empty rect takes the pixel itself, so a lone pixel at (3, 4) gives Rect(3,
        // 4, 4, 5); right and bottom are exclusive.
        if (bitmap.getPixel(x, y) != PHOTO_COLOR) bounds.union(x, y, x + 1, y + 1)
    }
    return bounds.takeUnless { it.isEmpty }
}

/** Run with mvn -B -q test -Dtest=WatermarkExample and the settings in README.md. */
@RunWith(RobolectricTestRunner::class)
class WatermarkExample {
    @Test
    fun run() {
        val photo = solid(System.getProperty("photo", "400x200"), PHOTO_COLOR)
        val watermark = if (System.getProperty("image") == "none") null else solid(System.getProperty("watermark", "60x30"), Color.RED)
        val operation = watermarkChain(photo, watermark)
        val settings = operation.settings
        System.getProperty("alignment")?.let { settings.alignment = WatermarkSettings.Alignment.valueOf(it) }
        System.getProperty("size")?.let { settings.size = it.toFloat() }
        System.getProperty("inset")?.let { settings.inset = it.toFloat() }
        val preview = System.getProperty("preview") == "true"
        val tiles = System.getProperty("chunk", "1").toInt()

        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        var unchangedTiles = 0
        for (row in 0 until tiles) for (column in 0 until tiles) {
            // Integer division makes neighbouring tiles share their edges: 400 wide in 3 tiles
            // gives 0, 133, 266 and 400.
            val left = photo.width * column / tiles
            val top = photo.height * row / tiles
            val tile = operation.renderRegion(region(left, top, photo.width * (column + 1) / tiles, photo.height * (row + 1) / tiles), preview)
            if (watermarkBounds(tile) == null) unchangedTiles++
            for (y in 0 until tile.height) for (x in 0 until tile.width) result.setPixel(left + x, top + y, tile.getPixel(x, y))
        }
        val bounds = watermarkBounds(result)
        println("photo unchanged: ${bounds == null}")
        println("watermark bounds: ${bounds?.run { "$left, $top, $right, $bottom" }}")
        println("unchanged tiles: $unchangedTiles of ${tiles * tiles}")
        // One character covers block pixels across and rows are taken every 2 * block pixels;
        // 400x200 gives block 6, so 67 columns and 17 rows.
        val block = maxOf(1, result.width / 60)
        for (y in 0 until result.height step block * 2) {
            println((0 until result.width step block).joinToString("") { if (result.getPixel(it, y) == PHOTO_COLOR) "." else "#" })
        }
    }
}
