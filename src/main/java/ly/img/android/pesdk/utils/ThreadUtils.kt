package ly.img.android.pesdk.utils

import java.util.concurrent.Executors
import java.util.concurrent.Future

object ThreadUtils {
    /** Runs on a background daemon thread of its [name]; a call while a run still waits replaces the waiting one. */
    abstract class ReplaceThreadRunnable(name: String) : Runnable {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
        private var waiting: Future<*>? = null

        @Synchronized
        fun invoke() {
            waiting?.cancel(false)
            waiting = executor.submit(this)
        }
    }
}
