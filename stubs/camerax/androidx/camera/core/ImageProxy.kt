// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// A frame here is a single 8-bit luminance (Y) plane built from an image file.
package androidx.camera.core

import java.nio.ByteBuffer

/**
 * CameraX's ImageProxy is AutoCloseable and also has format and image info; this one has neither.
 */
interface ImageProxy {
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

internal class LumaImageProxy(
    override val width: Int,
    override val height: Int,
    luma: ByteArray,
    private val onClose: () -> Unit,
) : ImageProxy {
    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(
        object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(luma)
            override val rowStride: Int = width
            override val pixelStride: Int = 1
        }
    )

    override fun close() = onClose()
}
