/*
 * Plugs into CameraX image analysis. Each frame's Y plane is copied, wrapped as a luminance source
 * and run through a ZXing reader limited to QR codes. A found code's text goes to the callback on
 * the analysis thread, once for every frame that contains it, so the same code can arrive many
 * times.
 */
package com.lt.lpee.ui.discover

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Decodes QR codes from the luminance (Y) plane of camera frames. */
class QRCodeAnalyzer(
    private val onQRCodeDetected: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * Limiting the formats to QR codes and asking the reader to try harder trades per-frame speed
     * for better detection.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            // Reading into the array advances the buffer's position; the copy takes every byte
            // that remains.
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            // Rows are rowStride bytes apart; only the first width bytes of each row are pixels.
            val source = PlanarYUVLuminanceSource(
                data, plane.rowStride, image.height, 0, 0, image.width, image.height, false
            )
            val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
            onQRCodeDetected(result.text)
        } catch (_: NotFoundException) {
            // 当前帧没有二维码
        } catch (_: Exception) {
            // Other decode failures are ignored; the next frame is tried.
        } finally {
            // Closing in finally runs after success and after every failure; CameraX holds back
            // further frames until the current one is closed.
            image.close()
        }
    }
}
