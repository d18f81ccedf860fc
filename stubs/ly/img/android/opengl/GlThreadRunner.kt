// Stand-in for the GL renderer's thread type: the renderer is not rebuilt here.
package ly.img.android.opengl

open class GlThreadRunner : Thread()
