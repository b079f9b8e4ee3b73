// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// The preview use case draws nothing; the surface provider is accepted and ignored.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    /**
     * Empty here; CameraX's SurfaceProvider declares onSurfaceRequested, so no surface is ever
     * requested.
     */
    interface SurfaceProvider
}
