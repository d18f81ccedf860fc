package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.ImageSource

class WatermarkSettings {
    /** null when no watermark is set */
    var image: ImageSource? = null
    /** Size and inset are fractions of the visible region's smaller side. */
    var size = 0.2f
    var inset = 0.05f
    var alignment = Alignment.BOTTOM_RIGHT

    enum class Alignment { TOP_LEFT, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT }
}
