/*
 * Accessibility service that stamps the time of every accessibility event it receives into
 * lastTouchAt and forwards each event to JS through SosBridge. running follows the service's
 * lifetime: it is set on connect, cleared on unbind or destroy, and read through isRunning. Both
 * fields live in the companion, so SosEscalationService reads lastTouchAt without any reference to
 * the service.
 */
package expo.modules.shouhusos

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * 无障碍手势服务：记录用户最近一次触摸屏幕的时间，并经 [SosBridge] 把 onSosGesture 事件转给 JS。
 * 监听的事件类型见 res/xml/sos_gesture_config.xml。
 */
class SosGestureService : AccessibilityService() {

    public override fun onServiceConnected() {
        super.onServiceConnected()
        running = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val type = event?.eventType ?: return
        val now = System.currentTimeMillis()
        // Every event type counts as a touch here; which events arrive depends only on the
        // service's configuration.
        lastTouchAt = now
        SosBridge.emitGesture(mapOf("at" to now, "eventType" to type))
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        running = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so a read on any thread sees the latest write from the service callbacks.
         */
        @Volatile
        private var running = false

        /** 最近一次触摸事件的时间（毫秒），0 表示还没有。 */
        @Volatile
        var lastTouchAt: Long = 0L
            private set

        fun isRunning(): Boolean = running
    }
}
