package jvminternal

class MutableRef {
    @JvmField var element: Any? = null
}
