/*
 * Drives PlatformHandler as the receiver of Flutter system-channel messages, then in its
 * platform-views and Dart-callback roles. Messages travel as JSON method calls through one shared
 * DartMessenger, and replies come back as JSON arrays: [null] for success, ["error", message,
 * details] for failure. Values that reach a handler's delegate are collected in got, so each test
 * compares both the replies and the order of delivered values.
 */
package platform.bridge

import android.view.SurfaceView
import dart.DartMessenger
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import io.flutter.view.AccessibilityBridge
import io.flutter.view.FlutterCallbackInformation
import java.nio.ByteBuffer
import keys.KeyResponder
import keys.KeyboardState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import provision.Provider
import systemchannels.*
import systemchannels.SystemUiOverlay.*

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val m = DartMessenger()
    private val got = ArrayList<Any>()
    private fun send(ch: String, method: String, args: Any?): String? {
        // "none" is kept only when the reply callback never runs; a null reply sets null, so the
        // two cases stay apart.
        var r: String? = "none"
        val b = JSONObject().put("method", method).put("args", args).toString().toByteArray()
        m.send(ch, ByteBuffer.wrap(b)) { r = it?.let { Charsets.UTF_8.decode(it).toString() } }
        return r
    }
    private fun p(method: String, args: Any?): String? {
        // Every call registers a new handler on the shared messenger whose delegate appends the
        // decoded value to got.
        PlatformHandler(m, 29).secondary = PlatformMessageHandler { _, v -> got += v }
        return send("flutter/platform", "SystemChrome.$method", args)
    }
    // The error reply expected when an enum name is not known; every test sends the unknown name
    // "x".
    private fun err(s: String) = "[\"error\",\"No such $s: x\",null]"
    @Test
    fun orientations() {
        // Each entry lists indices into the four orientation names, and the empty string gives an
        // empty list.
        for (a in listOf("2,0", "0,2", "1,3", "3,1", "0,1", "")) {
            val l = a.split(",").filter { it != "" }.map { "DeviceOrientation." + listOf("portraitUp", "portraitDown", "landscapeLeft", "landscapeRight")[it.toInt()] }
            assertEquals("[null]", p("setPreferredOrientations", JSONArray(l)))
        }
        assertEquals(err("DeviceOrientation"), p("setPreferredOrientations", JSONArray().put("x")))
        // One value per valid list, in order. When a landscape and a portrait entry are mixed, the
        // first listed decides: landscapeLeft before portraitUp gives 0, the reverse gives 1. The
        // empty list gives -1. The unknown name adds nothing.
        assertEquals(listOf(0, 1, 9, 8, 12, -1), got)
    }
    @Test
    fun overlays() {
        // The duplicate top entry is kept, as the single recorded list shows.
        val a = JSONArray().put("SystemUiOverlay.top").put("SystemUiOverlay.bottom").put("SystemUiOverlay.top")
        assertEquals("[null]", p("setEnabledSystemUIOverlays", a))
        // Adding one unknown name fails the whole call, so nothing more reaches got.
        assertEquals(err("SystemUiOverlay"), p("setEnabledSystemUIOverlays", a.put("x")))
        assertEquals(listOf(listOf(TOP_OVERLAYS, BOTTOM_OVERLAYS, TOP_OVERLAYS)), got)
    }
    @Test
    fun modes() {
        // The four modes are delivered as 1 to 4 in the listed order.
        for (s in listOf("leanBack", "immersive", "immersiveSticky", "edgeToEdge")) p("setEnabledSystemUIMode", "SystemUiMode.$s")
        assertEquals(err("SystemUiMode"), p("setEnabledSystemUIMode", "x"))
        assertEquals(listOf(1, 2, 3, 4), got)
        // An unknown method on a known channel answers with null.
        assertNull(p("other", null))
        // A channel with no registered handler also answers null, not "none", so the reply
        // callback still runs.
        assertNull(send("none", "x", null))
    }
    @Test
    fun style() {
        val s = "systemNavigationBar"
        val o = JSONObject().put("statusBarColor", 1).put("statusBarIconBrightness", "Brightness.dark")
            .put("systemStatusBarContrastEnforced", true).put("${s}Color", 2).put("${s}IconBrightness", "Brightness.light")
            .put("${s}DividerColor", 3).put("${s}ContrastEnforced", false)
        // Dark brightness maps to 1 and light to 2, and the colors and contrast flags pass through
        // unchanged.
        assertEquals("[null]", p("setSystemUIOverlayStyle", o))
        // An empty object gives null for every color and flag and 0 for both brightness fields.
        p("setSystemUIOverlayStyle", JSONObject())
        assertEquals(err("Brightness"), p("setSystemUIOverlayStyle", o.put("${s}IconBrightness", "x")))
        // A color that is not a number is rejected with an error message that starts "Value x".
        // Neither failing call adds a style to got.
        assertTrue(p("setSystemUIOverlayStyle", o.put("statusBarColor", "x"))!!.startsWith("[\"error\",\"Value x"))
        assertEquals(listOf(SystemChromeStyle(1, 1, true, 2, 2, 3, false), SystemChromeStyle(null, 0, null, null, 0, null, null)), got)
    }
    @Test
    fun keyboard() {
        val h = PlatformHandler(m, 0)
        val l = { s: String -> send("flutter/localization", s, null) }
        // With no provider set, the keyboard state is an empty map.
        assertEquals("[{}]", l("getKeyboardState"))
        val k = KeyboardState()
        k.pressedKeys[1L] = 2L
        h.secondary = Provider(arrayOf<KeyResponder>(k))
        // Key codes become JSON object keys, so 1L to 2L reads as "1":2.
        assertEquals("[{\"1\":2}]", l("getKeyboardState"))
        // Any other method name on this channel answers null while a provider is set.
        assertNull(l("x"))
        k.pressedKeys[3L] = 4L
        h.secondary = null
        // Once the provider is cleared, even method "x" gets a reply with the keyboard state. That
        // state includes the key added after the last query.
        assertEquals("[{\"1\":2,\"3\":4}]", l("x"))
    }
    @Test
    fun views() {
        val a = PlatformViewsController()
        val b = PlatformViewsController2()
        val c = RuntimeEnvironment.getApplication()
        b.views[1] = SurfaceView(c)
        a.views[1] = SurfaceView(c)
        a.views[2] = SurfaceView(c)
        // Calls for a view id go to the controller that owns it: view 1 is in both maps and goes
        // to b, view 2 only to a.
        val h = PlatformHandler(0, a, b)
        for (i in 1..2) {
            h.disposeView(i)
            h.setDirection(i, 0)
            h.onTouch(PlatformViewTouch(i))
            h.clearFocus(i)
            h.offset(i, 0.0, 0.0)
            h.resize(PlatformViewResizeRequest(i)) {}
        }
        val q = PlatformViewCreationRequest()
        h.createPlatformView(q)
        h.createForTextureLayer(q)
        h.addPlatformViewListener(q)
        h.detachAccessibilityBridge()
        // For view 1, offset and resize reach neither controller. Creation goes to b, while
        // texture-layer creation and listeners go to a. Detach reaches both.
        assertEquals(listOf("dispose 1", "direction 1", "touch 1", "clearFocus 1", "create", "detachAccessibilityBridge"), b.calls)
        assertEquals(listOf("dispose 2", "direction 2", "touch 2", "clearFocus 2", "offset 2", "resize 2", "createForTextureLayer", "addListener", "detachAccessibilityBridge"), a.calls)
        h.setFlutterViewEnabled(true)
        assertTrue(a.flutterViewEnabled)
        // Surface control follows b's flutterJNI: false while it is null, true once a bridge
        // reporting true is attached.
        assertFalse(h.isSurfaceControlActive())
        b.flutterJNI = FlutterJNI(true)
        assertTrue(h.isSurfaceControlActive())
        assertSame(b.views[1], h.getPlatformViewById(1))
        assertSame(a.views[2], h.getPlatformViewById(2))
        // A view held by b is not on a virtual display, while one held only by a is.
        assertFalse(h.usesVirtualDisplay(1))
        assertTrue(h.usesVirtualDisplay(2))
        val f = AccessibilityBridge()
        // Attaching sets the bridge on both controllers' accessibility delegates.
        h.attachAccessibilityBridge(f)
        assertSame(f, a.accessibilityEventsDelegate.accessibilityBridge)
        assertSame(f, b.accessibilityEventsDelegate.accessibilityBridge)
    }
    @Test
    fun callbackText() {
        val h = PlatformHandler(RuntimeEnvironment.getApplication().assets, "p", FlutterCallbackInformation("f", "l"))
        // The callback handler's text lists the bundle path, library path and function name, in
        // that order.
        assertEquals("DartCallback( bundle path: p, library path: l, function: f )", h.toString())
    }
}
