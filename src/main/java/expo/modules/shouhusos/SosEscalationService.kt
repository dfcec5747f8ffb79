/*
 * Holds an SOS escalation back for a grace period after a detected fall and goes ahead only if
 * nobody responded. onStartCommand goes to the foreground and stops at once when no numbers are
 * armed. Otherwise it posts escalate on the main-thread handler after delay_ms. escalate rereads
 * the armed numbers and SosGestureService.lastTouchAt, then either stops quietly or hands the
 * contacts to SosSmsSender and SosCallEngine. arm writes, and disarm clears, the shared
 * preferences that both steps read.
 */
package expo.modules.shouhusos

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * 跌倒无应答升级：FallDetectionService 检测到跌倒后带 delay_ms 拉起本服务。
 * 宽限期内用户触摸过屏幕（[SosGestureService.lastTouchAt]）或已撤防 → 什么都不发；
 * 否则给已布防的联系人发求助短信，并按序拨打联系人，最后拨 120。
 */
class SosEscalationService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 以 startForegroundService 拉起：先进前台
        startForeground(NOTIFICATION_ID, SosForegroundService.buildNotification(this, CHANNEL, "跌倒求助", "守护铃 · 检测到可能的跌倒", "请点击屏幕确认您没事，否则将自动通知紧急联系人"))
        // With no armed numbers nothing could be sent, so the service ends right after its
        // required foreground start.
        if (armedNumbers(this).isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val startedAt = System.currentTimeMillis()
        // A null intent or a missing extra both fall back to 90 000 ms.
        val delayMs = intent?.getLongExtra(EXTRA_DELAY_MS, DEFAULT_DELAY_MS) ?: DEFAULT_DELAY_MS
        // Clearing first means a repeated start restarts the grace period, with a new startedAt,
        // instead of queuing a second escalation.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ escalate(startedAt) }, delayMs)
        return START_NOT_STICKY
    }

    private fun escalate(startedAt: Long) {
        // Numbers are read again when the delay ends, so a disarm during the wait still counts
        // here.
        val numbers = armedNumbers(this)
        // 宽限期内有触摸 = 用户有应答；撤防后号码已清空
        if (SosGestureService.lastTouchAt > startedAt || numbers.isEmpty()) {
            stopSelf()
            return
        }
        // A missing phone gives an empty string, so the text is still sent, just without the
        // user's number.
        val phone = prefs(this).getString(KEY_PHONE, "").orEmpty()
        val payload = EscalationPayload(
            contacts = numbers,
            smsBody = "【守护铃】用户${phone}可能已跌倒且无应答，请尽快联系或前往查看。",
            emergencyNumber = "120",
            timeoutSec = 25,
        )
        val ctx = applicationContext
        // Sending blocks, so it runs on its own thread; it uses the application context, which
        // outlives this service after stopSelf.
        Thread { SosSmsSender.send(ctx, payload.contacts, payload.smsBody) }.start()
        SosCallEngine.start(ctx, payload.contacts, payload.emergencyNumber, payload.timeoutSec)
        stopSelf()
    }

    override fun onDestroy() {
        // Dropping pending callbacks means a stop during the grace period, as from disarm, cancels
        // the escalation.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "shouhu_sos_escalation"
        const val NOTIFICATION_ID = 339973
        const val EXTRA_DELAY_MS = "delay_ms"
        const val DEFAULT_DELAY_MS = 90_000L
        private const val PREFS = "shouhu_sos_escalation"
        private const val KEY_NUMBERS = "numbers"
        private const val KEY_USER_GUID = "userGuid"
        private const val KEY_PHONE = "phone"
        private const val KEY_SENSITIVITY = "sensitivity"

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Numbers are stored newline-joined; empty pieces are dropped, so a missing or empty value
         * gives an empty list, which means not armed.
         */
        private fun armedNumbers(ctx: Context): List<String> =
            prefs(ctx).getString(KEY_NUMBERS, "").orEmpty().split('\n').filter { it.isNotEmpty() }

        /** 布防：号码与用户信息存入 SharedPreferences，进程重启后仍在。 */
        fun arm(ctx: Context, numbers: List<String>, userGuid: String, phone: String, sensitivity: Int) {
            prefs(ctx).edit()
                .putString(KEY_NUMBERS, numbers.joinToString("\n"))
                .putString(KEY_USER_GUID, userGuid)
                .putString(KEY_PHONE, phone)
                .putInt(KEY_SENSITIVITY, sensitivity)
                .apply()
        }

        /** 撤防：清空布防信息并停掉待升级的服务。 */
        fun disarm(ctx: Context) {
            // clear also removes the user id, phone and sensitivity.
            prefs(ctx).edit().clear().apply()
            ctx.stopService(Intent(ctx, SosEscalationService::class.java))
        }
    }
}
