// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// Only a marker for the back camera; the stand-in has a single fake camera.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
