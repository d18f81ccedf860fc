package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * A step of the render chain. The chain hands in the [stateHandler] and the [source] stage, then calls [render].
 */
abstract class RoxGlOperation {
    lateinit var stateHandler: StateHandler
    lateinit var source: (Requested) -> GlTexture

    /** The operation must be rendered again. */
    @Volatile var isDirty = false
    /** The last result is not final. */
    @Volatile var isIncomplete = false
    private var isSetup = false

    abstract val estimatedMemoryConsumptionFactor: Float

    protected abstract fun glSetup(): Boolean
    protected abstract fun doOperation(requested: Requested): GlTexture?

    fun render(requested: Requested): GlTexture? {
        if (!isSetup) isSetup = glSetup()
        isDirty = false
        isIncomplete = false
        return doOperation(requested)
    }

    protected fun sourceTextureAsRequested(requested: Requested) = source(requested)

    fun flagAsDirty() { isDirty = true }

    fun flagAsIncomplete() { isIncomplete = true }

    /** A value made once, on its first use on the render thread. */
    protected fun <T> SetupInit(init: () -> T) = lazy(init)
}
