/*
 * Builds a CameraX preview view and returns it at once. Once the camera provider is ready, it
 * binds a back-camera preview and a frame-analysis use case that passes each frame to the given
 * QRCodeAnalyzer. The Context must also be a LifecycleOwner, because the binding follows its
 * lifecycle.
 */
package com.lt.lpee.ui.discover

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors

// One analysis thread serves every scan screen: each new binding unbinds the one before it.
private val analysisExecutor = Executors.newSingleThreadExecutor()

/**
 * Binds [Preview] and [ImageAnalysis] for QR scanning.
 */
internal class CameraPreviewFactory(
    private val analyzer: QRCodeAnalyzer,
) : (Context) -> PreviewView {
    override fun invoke(ctx: Context): PreviewView {
        val previewView = PreviewView(ctx).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }

        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor after the future completes, so get() returns
        // without blocking.
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so it always
            // works on the newest image. CameraX may choose the nearest supported size to
            // 1280x720.
            val imageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { analysis ->
                    analysis.setAnalyzer(analysisExecutor) { imageProxy ->
                        analyzer.analyze(imageProxy)
                    }
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Unbinding first clears use cases left by an earlier call. Any exception,
                // including a Context that is not a LifecycleOwner, is caught and leaves the
                // preview blank.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    ctx as LifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis,
                )
            } catch (_: Exception) {
            }
        }, ContextCompat.getMainExecutor(ctx))

        return previewView
    }
}
