/*
 * Draws a watermark image over each requested chunk of the source texture whenever the watermark
 * settings hold an image. doOperation measures the visible region and starts a bitmap load if no
 * load is running and either a refresh was requested or the region size has changed by at least
 * CACHE_THRESHOLD. Until the first bitmap has been uploaded, it returns the source unchanged and
 * flags itself incomplete. The loader task scales the image to the watermark size for the cached
 * region, uploads it into the watermark texture and flags the operation dirty so it runs again.
 * Both sides share the loading and rendered flags and the cached sizes, which the invalidate
 * methods and glSetup reset.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES30
import ly.img.android.opengl.GlThreadRunner
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.RectEdge
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * [RoxGlOperation] that draws the watermark image on top of the source texture.
 */
open class RoxWatermarkOperation : RoxGlOperation() {

    private val watermarkSettings: WatermarkSettings by lazy { stateHandler.getStateModel(WatermarkSettings::class.java) as WatermarkSettings }
    private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) as TransformSettings }

    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }
    private val watermarkTexture: GlImageTexture by SetupInit { GlImageTexture.Create.LINEAR() }
    private val watermarkRect: GlRect by SetupInit { GlRect() }
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture().also { it.setBehave(GLES30.GL_LINEAR) } }

    override val estimatedMemoryConsumptionFactor: Float = 1.5f

    /**
     * Set only by the loader after a bitmap upload; while false, doOperation skips drawing and
     * returns the source texture.
     */
    private var isInitialTextureRendered = false
    /**
     * Keeps doOperation from starting a second load while one is running; the loader clears it
     * after its attempt.
     */
    private var isWatermarkLoading = false

    /**
     * -1 means no region size has been cached yet, and isCacheStale treats that as stale.
     */
    private var cachedVisibleRegionWidth = -1f
    private var cachedVisibleRegionHeight = -1f
    /**
     * The image's own size, so the aspect ratio and the placement rectangle follow the source
     * image, not the scaled texture.
     */
    private var cachedWatermarkImageSize: ImageSize? = null

    /**
     * Set by invalidateImageSize to force one reload on the next doOperation, even if the region
     * size has not changed.
     */
    private var needsRefresh = false

    /**
     * Clears every cached value and flag so that the first doOperation after setup reloads the
     * bitmap.
     */
    override fun glSetup(): Boolean {
        isInitialTextureRendered = false
        isWatermarkLoading = false
        cachedVisibleRegionWidth = -1f
        cachedVisibleRegionHeight = -1f
        cachedWatermarkImageSize = null
        return true
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val recycler = RecyclerMark.obtain()
        val sourceTexture = sourceTextureAsRequested(requested)

        val resultTexture = if (watermarkSettings.image == null) {
            sourceTexture
        } else {
            val visibleRegion = transformSettings.obtainFitRect(requested.transformation).also { recycler.add(it) }

            val visibleRegionWidth = visibleRegion.getWidth()
            val visibleRegionHeight = visibleRegion.getHeight()
            // With a cached width of 1000 and a threshold of 128, a new width of 1100 reuses the
            // bitmap, while 1200 triggers a reload.
            if (!isWatermarkLoading && (needsRefresh || isCacheStale(visibleRegion))) {
                isWatermarkLoading = true
                needsRefresh = false
                cachedVisibleRegionWidth = visibleRegionWidth
                cachedVisibleRegionHeight = visibleRegionHeight

                // Outside preview mode, run() loads on this thread, so the rendered check below
                // already sees the uploaded bitmap; preview mode goes through the task's invoke
                // instead.
                if (requested.isPreviewMode) {
                    loadWatermarkBitmapTask.invoke()
                } else {
                    loadWatermarkBitmapTask.run()
                }
            }

            // return the original texture if the watermark is not ready yet
            if (!isInitialTextureRendered) {
                // Flagging the result as incomplete marks this output as lacking the watermark
                // until the loader's flagAsDirty causes another pass.
                flagAsIncomplete()
                recycler.recycle()
                return sourceTexture
            }

            val chunkRegion = requested.region
            // This rectangle is in the same coordinates as the chunk region, so the two can be
            // tested for overlap.
            val watermarkPosition = obtainWatermarkRect(visibleRegion).also { recycler.add(it) }

            if (MultiRect.intersects(chunkRegion, watermarkPosition)) {
                watermarkRect.setShape(watermarkPosition, null, chunkRegion)
                // The source is copied into the frame buffer first, so the watermark is drawn on
                // top of it, not on an empty buffer.
                frameBufferTexture.copyFrom(sourceTexture)

                try {
                    frameBufferTexture.startRecord(false, 0)
                    watermarkRect.enable(shapeDrawProgram)
                    shapeDrawProgram.setUniformImage(watermarkTexture)
                    watermarkRect.draw()
                    watermarkRect.disable()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Recording is stopped even when drawing throws; in that case the copied
                    // source is returned without a watermark.
                    frameBufferTexture.stopRecord()
                }

                frameBufferTexture
            } else {
                // return the original texture if the chunk is outside of watermark's position
                sourceTexture
            }
        }

        recycler.recycle()
        return resultTexture
    }

    /**
     * A size change smaller than CACHE_THRESHOLD on both axes keeps the current bitmap; only the
     * size matters, not the region's position.
     */
    private fun isCacheStale(visibleRegion: MultiRect): Boolean {
        if (cachedVisibleRegionWidth == -1f || cachedVisibleRegionHeight == -1f) return true
        // check whether the visible region differs in size from the cached one
        if ((abs(visibleRegion.width - cachedVisibleRegionWidth) >= CACHE_THRESHOLD) ||
                (abs(visibleRegion.height - cachedVisibleRegionHeight) >= CACHE_THRESHOLD)) {
            return true
        }
        return false
    }

    /**
     * Builds the watermark rectangle from the image's width and height and a square box of size ×
     * smaller region side, then pins it to the aligned corner. For a 2000×1000 region, a size of
     * 0.2 and an inset of 0.05, the box is 200 and the inset is 50, so TOP_LEFT puts the corner at
     * left + 50, top + 50.
     */
    private fun obtainWatermarkRect(visibleRegion: MultiRect): MultiRect {
        val width = visibleRegion.width
        val height = visibleRegion.height
        val smallerSide = min(width, height)
        val inset = watermarkSettings.inset * smallerSide
        val size = watermarkSettings.size.toDouble() * smallerSide

        // Falls back to the texture's size only while no image size is cached.
        val watermarkWidth = cachedWatermarkImageSize?.width?.toDouble()
                ?: watermarkTexture.width.toDouble()
        val watermarkHeight = cachedWatermarkImageSize?.height?.toDouble()
                ?: watermarkTexture.height.toDouble()

        return MultiRect.generateCenteredRect(watermarkWidth, watermarkHeight, size, size).also {
            val originEdge: RectEdge?
            val originX: Float
            val originY: Float
            when (watermarkSettings.alignment) {
                WatermarkSettings.Alignment.CENTER -> {
                    originEdge = null
                    originX = visibleRegion.centerX()
                    originY = visibleRegion.centerY()
                }
                WatermarkSettings.Alignment.TOP_LEFT -> {
                    originEdge = RectEdge.TOP_LEFT
                    originX = visibleRegion.left + inset
                    originY = visibleRegion.top + inset
                }
                WatermarkSettings.Alignment.TOP_RIGHT -> {
                    originEdge = RectEdge.TOP_RIGHT
                    originX = visibleRegion.right - inset
                    originY = visibleRegion.top + inset
                }
                WatermarkSettings.Alignment.BOTTOM_LEFT -> {
                    originEdge = RectEdge.BOTTOM_LEFT
                    originX = visibleRegion.left + inset
                    originY = visibleRegion.bottom - inset
                }
                WatermarkSettings.Alignment.BOTTOM_RIGHT -> {
                    originEdge = RectEdge.BOTTOM_RIGHT
                    originX = visibleRegion.right - inset
                    originY = visibleRegion.bottom - inset
                }
            }
            // CENTER passes no edge, so the region's center is used as the reference point.
            it.setEdgeOffsetTo(originEdge, originX, originY)
        }
    }


    private val loadWatermarkBitmapTask = LoadWatermarkBitmapTask()

    /**
     * The thread name includes this operation's identity hash, so each instance gets its own
     * replacing thread.
     */
    inner class LoadWatermarkBitmapTask : ThreadUtils.ReplaceThreadRunnable("WatermarkRenderer" + System.identityHashCode(this@RoxWatermarkOperation)) {
        override fun run() {
            // load the watermark bitmap scaled to the cached visible region
            watermarkSettings.image?.let { image ->
                val aspect = cachedWatermarkImageSize?.aspect
                        ?: image.size.also { cachedWatermarkImageSize = it }.aspect
                val width: Float
                val height: Float

                // With a size of 0.2 and a cached 2000×1000 region, size is 200. An aspect of 4
                // gives 200×50, and an aspect of 0.5 gives 100×200, so the longer side always
                // equals size.
                val size = watermarkSettings.size * minOf(cachedVisibleRegionWidth, cachedVisibleRegionHeight)

                if (aspect > 1) {
                    width = size
                    height = width / aspect
                } else {
                    height = size
                    width = height * aspect
                }

                val bitmap = image.getBitmap(width.roundToInt(), height.roundToInt(), true)

                if (bitmap != null) {
                    // The bitmap is set directly on the GL thread; from any other thread it goes
                    // through setBitmapFromWorker.
                    if (Thread.currentThread() is GlThreadRunner) {
                        watermarkTexture.setBitmap(bitmap)
                    } else {
                        watermarkTexture.setBitmapFromWorker(bitmap)
                    }

                    // The flag is set before flagAsDirty, so the next doOperation draws the
                    // watermark instead of returning the source.
                    isInitialTextureRendered = true
                    flagAsDirty()
                }

                isWatermarkLoading = false
            }
        }

    }

    /**
     * Drop the cached watermark image and reload it.
     */
    fun invalidateImageSource() {
        // Clearing the size and the rendered flag makes doOperation return the plain source until
        // the new image has been loaded and measured.
        cachedWatermarkImageSize = null
        isInitialTextureRendered = false
        invalidateImageSize()
    }

    fun invalidateImageSize() {
        // Forces a reload even when the visible region keeps its size; flagAsDirty makes
        // doOperation run so the reload can start.
        needsRefresh = true
        flagAsDirty()
    }

    /**
     * Flag the operation as dirty so the watermark is redrawn at its new position.
     */
    fun invalidatePosition() {
        flagAsDirty()
    }

    companion object {
        /**
         * Compared with width and height differences in the visible region's units; it is public
         * and mutable, so changing it affects every instance.
         */
        @JvmField
        var CACHE_THRESHOLD: Long = 128
    }

}
