/*
 * Checks where the watermark lands by rendering regions and taking the bounds of pixels that are
 * not the photo's colour. Expected rects follow from the 400x200 photo: its smaller side is 200,
 * so size 0.2 makes the watermark's longer side 40 and inset 0.05 leaves 10 pixels to the edges,
 * drawing the 20x10 watermark at 40x20.
 */
package ly.img.android.pesdk.example

import android.graphics.Color
import android.graphics.Rect
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.ImageSource
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings.Alignment
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoxWatermarkOperationTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh operation and
     * default settings.
     */
    private val photo = solid("400x200", PHOTO_COLOR)
    private val operation = watermarkChain(photo, solid("20x10", Color.RED))
    private val settings = operation.settings
    private val whole = region(0, 0, 400, 200)

    private fun drawnAt(alignment: Alignment): Rect? {
        settings.alignment = alignment
        return watermarkBounds(operation.renderRegion(whole))
    }

    @Test
    fun exportDrawsTheWatermarkAtEachAlignmentOfTheVisibleRegion() {
        // TOP_LEFT spans 10..50 across and 10..30 down; CENTER puts the 40x20 rect around (200,
        // 100).
        assertEquals(Rect(10, 10, 50, 30), drawnAt(Alignment.TOP_LEFT))
        assertEquals(Rect(350, 10, 390, 30), drawnAt(Alignment.TOP_RIGHT))
        assertEquals(Rect(180, 90, 220, 110), drawnAt(Alignment.CENTER))
        assertEquals(Rect(10, 170, 50, 190), drawnAt(Alignment.BOTTOM_LEFT))
        assertEquals(Rect(350, 170, 390, 190), drawnAt(Alignment.BOTTOM_RIGHT))

        val cropped = watermarkChain(photo, solid("20x10", Color.RED))
        (cropped.stateHandler.getStateModel(TransformSettings::class.java) as TransformSettings).cropRect.set(100f, 0f, 300f, 200f)
        // The crop 100..300 leaves a 200x200 visible region, so the watermark stays 40x20 at
        // 250..290 in the photo, which is 150..190 in a tile starting at 100.
        assertEquals(Rect(150, 170, 190, 190), watermarkBounds(cropped.renderRegion(region(100, 0, 300, 200))))
    }

    @Test
    fun withoutImageTheSourceComesBack() {
        val texture = GlTexture(photo)
        val bare = watermarkChain(photo, null).apply { source = { texture } }
        assertSame(texture, bare.render(Requested(whole)))
    }

    @Test
    fun chunksGetTheirPartOfTheWatermark() {
        assertNull(watermarkBounds(operation.renderRegion(region(0, 0, 200, 100))))
        // Of the watermark at 350..390, 170..190, this tile holds 360..390, 170..180, which is
        // 0..30 across in tile coordinates.
        assertEquals(Rect(0, 170, 30, 180), watermarkBounds(operation.renderRegion(region(360, 0, 400, 180))))
    }

    @Test
    fun previewLoadsInTheBackgroundThenDraws() {
        assertNull(watermarkBounds(operation.render(Requested(whole, null, true))!!.pixels!!))
        assertTrue(operation.isIncomplete)
        // Waits up to about five seconds for the background load to flag the operation dirty.
        for (i in 0..500) if (!operation.isDirty) Thread.sleep(10)
        assertTrue(operation.isDirty)
        assertEquals(Rect(350, 170, 390, 190), watermarkBounds(operation.renderRegion(whole, true)))
    }

    @Test
    fun invalidationsRedrawWithTheNewSettings() {
        operation.renderRegion(whole)
        settings.image = ImageSource(solid("10x20", Color.RED))
        operation.invalidateImageSource()
        // The 10x20 watermark is drawn 20x40, its longer side still 40, inset 10 from the bottom
        // right.
        assertEquals(Rect(370, 150, 390, 190), watermarkBounds(operation.renderRegion(whole)))

        settings.size = 0.4f
        operation.invalidateImageSize()
        assertTrue(operation.isDirty)
        assertEquals(Rect(350, 110, 390, 190), watermarkBounds(operation.renderRegion(whole)))

        settings.alignment = Alignment.TOP_LEFT
        settings.inset = 0f
        operation.invalidatePosition()
        assertTrue(operation.isDirty)
        assertEquals(Rect(0, 0, 40, 80), watermarkBounds(operation.renderRegion(whole)))
    }
}
