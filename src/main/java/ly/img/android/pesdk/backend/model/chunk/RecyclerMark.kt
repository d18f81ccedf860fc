package ly.img.android.pesdk.backend.model.chunk

/** Collects pooled rects, to hand them all back at once. */
class RecyclerMark {
    private val rects = ArrayList<MultiRect>()

    fun add(rect: MultiRect) { rects.add(rect) }

    fun recycle() {
        rects.forEach { it.recycle() }
        rects.clear()
    }

    companion object {
        fun obtain() = RecyclerMark()
    }
}
