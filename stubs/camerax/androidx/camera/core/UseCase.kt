// Stand-in for CameraX (androidx.camera), which the package registry does not serve.
// Base type of the use cases that ProcessCameraProvider binds.
package androidx.camera.core

abstract class UseCase
