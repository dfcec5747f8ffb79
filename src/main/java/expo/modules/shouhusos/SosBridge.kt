package expo.modules.shouhusos

/**
 * Process-wide holder for the call and gesture event emitters.
 *
 * Events are dropped while no emitter is installed.
 */
object SosBridge {
    /**
     * Volatile so an emitter set on one thread is seen by emitting threads.
     */
    @Volatile
    var callEventEmitter: ((event: Map<String, Any?>) -> Unit)? = null

    @Volatile
    var gestureEventEmitter: ((event: Map<String, Any?>) -> Unit)? = null

    fun emitCall(event: Map<String, Any?>) {
        // Reads the field once, so a concurrent clear cannot throw here.
        callEventEmitter?.invoke(event)
    }

    fun emitGesture(event: Map<String, Any?>) {
        gestureEventEmitter?.invoke(event)
    }
}
