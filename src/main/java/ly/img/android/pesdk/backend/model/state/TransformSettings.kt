package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class TransformSettings {
    /** The area of the photo that is visible after cropping, in photo pixels. */
    val cropRect = RectF()

    fun obtainFitRect(transformation: Matrix?): MultiRect = MultiRect.obtain().also {
        it.set(cropRect)
        transformation?.mapRect(it)
    }
}
