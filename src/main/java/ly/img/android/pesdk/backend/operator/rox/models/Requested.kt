package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** One render request: the chunk [region] of the image, seen through [transformation]. */
class Requested(val region: MultiRect, val transformation: Matrix? = null, val isPreviewMode: Boolean = false)
