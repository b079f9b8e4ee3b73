// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// Frames come from ProcessCameraProvider's fake camera; the builder settings are ignored. Like
// STRATEGY_KEEP_ONLY_LATEST, a new frame is only handed over once the previous one is closed.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    @Volatile private var executor: Executor? = null
    @Volatile private var analyzer: Analyzer? = null
    private val idle = AtomicBoolean(true)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun offerFrame(width: Int, height: Int, luma: ByteArray) {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        // A frame that arrives before the previous one is closed is dropped here; CameraX with
        // KEEP_ONLY_LATEST holds the newest frame and delivers it once the previous one is closed.
        if (!idle.compareAndSet(true, false)) return
        executor.execute { analyzer.analyze(LumaImageProxy(width, height, luma) { idle.set(true) }) }
    }

    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
