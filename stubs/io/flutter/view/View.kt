// Stand-in for the Flutter embedding's view types: callback information and viewport metrics.
package io.flutter.view

class FlutterCallbackInformation(@JvmField val callbackName: String, @JvmField val callbackLibraryPath: String)

/** Viewport metrics. */
class f_2(@JvmField val width: Int, @JvmField val height: Int)
