// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// A plain empty View: nothing is drawn, and its surface provider is a placeholder.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    var scaleType: ScaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    /**
     * Only FILL_CENTER exists here; CameraX's ScaleType also has FILL_START, FILL_END, FIT_START,
     * FIT_CENTER and FIT_END.
     */
    enum class ScaleType { FILL_CENTER }
}
