// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// Instead of a camera, frames are read from the image file named by the system property
// "lpee.camera.image" (decoded with javax.imageio, turned into 8-bit luminance). While any
// ImageAnalysis is bound, a daemon thread hands it that frame every 200 ms on its executor, until
// unbindAll() or until its lifecycle owner is destroyed. No property or an unreadable file: no frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<Pair<LifecycleOwner, ImageAnalysis>>()
    private var frameThread: Thread? = null

    fun unbindAll() {
        synchronized(bound) {
            bound.clear()
            stopIfIdle()
        }
    }

    /**
     * Returns nothing and ignores cameraSelector; CameraX's version returns the bound Camera and
     * must be called on the main thread.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                synchronized(bound) {
                    bound.removeAll { it.first === source }
                    stopIfIdle()
                }
            }
        })
        synchronized(bound) {
            useCases.filterIsInstance<ImageAnalysis>().forEach { bound += lifecycleOwner to it }
            if (frameThread == null && bound.isNotEmpty()) {
                frameThread = thread(isDaemon = true, name = "camerax-stand-in") { runFrames() }
            }
        }
    }

    private fun stopIfIdle() {
        if (bound.isEmpty()) {
            frameThread?.interrupt()
            frameThread = null
        }
    }

    private fun runFrames() {
        var path: String? = null
        var frame: Frame? = null
        while (!Thread.currentThread().isInterrupted) {
            // The file is decoded again only when the property changes.
            val current = System.getProperty(IMAGE_PROPERTY)
            if (current != path) {
                path = current
                frame = current?.let { readLuminance(it) }
            }
            val targets = synchronized(bound) { bound.map { it.second } }
            frame?.let { f -> targets.forEach { it.offerFrame(f.width, f.height, f.luma) } }
            try {
                Thread.sleep(FRAME_INTERVAL_MS)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private class Frame(val width: Int, val height: Int, val luma: ByteArray)

    private fun readLuminance(path: String): Frame? {
        val image = try {
            ImageIO.read(File(path))
        } catch (_: Exception) {
            null
        } ?: return null
        val luma = ByteArray(image.width * image.height)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val rgb = image.getRGB(x, y)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                luma[y * image.width + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            }
        }
        return Frame(image.width, image.height, luma)
    }

    companion object {
        private const val IMAGE_PROPERTY = "lpee.camera.image"
        private const val FRAME_INTERVAL_MS = 200L
        private val instance by lazy { ProcessCameraProvider() }

        /**
         * The context is ignored, and the future is resolved at once with one shared instance;
         * CameraX initializes asynchronously, so its future may complete later.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().also { it.set(instance) }
    }
}
