// Stand-in for the Flutter engine's JNI bridge: it answers whether surface control is on.
package io.flutter.embedding.engine

class FlutterJNI(private val surfaceControlEnabled: Boolean) {
    fun IsSurfaceControlEnabled(): Boolean = surfaceControlEnabled
}
