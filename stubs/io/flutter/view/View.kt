// Stand-in for the Flutter embedding's view types: callback information and the accessibility bridge.
package io.flutter.view

/**
 * Flutter's class has a private constructor, callbackClassName and lookupCallbackInformation,
 * which this stub lacks.
 */
class FlutterCallbackInformation(@JvmField val callbackName: String, @JvmField val callbackLibraryPath: String)

/** The bridge between the engine's semantics and Android accessibility; the controllers only hold it. */
class AccessibilityBridge
