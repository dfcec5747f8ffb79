/*
 * Runs an emergency call sequence: each contact is dialed in turn with ACTION_CALL, the call is
 * hung up after a per-call timeout, and once the list is used up the emergency number is dialed
 * once before the run ends. start registers a call-state listener, dial arms the timeout,
 * onCallState turns RINGING, OFFHOOK and IDLE into transitions, and onCallEnded either finishes
 * (answered) or classifies the missed call from the call log on a background thread before posting
 * back to dialNext. All state lives in this singleton's fields, reset per call by dial and per run
 * by start and teardown. dialAtWall also serves as a per-call token, so delayed work can tell
 * whether a newer dial has happened; progress goes out as phase events through SosBridge.emitCall.
 */
package expo.modules.shouhusos

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.util.concurrent.Executors

/**
 * 紧急呼叫引擎：依次拨打联系人，未接通则挂断拨下一个；全部未接通自动拨急救号码（默认 120）。
 *
 * 拨号用 ACTION_CALL（需 CALL_PHONE）；结果判定用通话状态监听 + 通话记录兜底。
 */
object SosCallEngine {
    /**
     * The call-log query produces REJECTED, NO_ANSWER or ANSWERED, and UNKNOWN when the log can't
     * be read or the newest entry has another type; onCallEnded treats UNKNOWN the same as
     * NO_ANSWER.
     */
    private enum class CallOutcome { ANSWERED, REJECTED, NO_ANSWER, UNKNOWN }

    /**
     * Carries the timeouts, the delayed dialNext calls and the call-log result, so that work runs
     * on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, used only for the blocking call-log query, which sleeps between its
     * retries.
     */
    private val bg = Executors.newSingleThreadExecutor()

    private var appContext: Context? = null
    /**
     * True from start until teardown; it blocks a second start, and every callback and delayed
     * runnable checks it so it does nothing after a cancel or finish.
     */
    private var active = false

    // 任务参数（start 时写入）
    private var contacts: List<String> = emptyList()
    private var emergencyNumber: String = "120"
    /**
     * Replaced by start with the caller's value, clamped to 5–120 s.
     */
    private var perCallTimeoutMs: Long = 25_000L

    // 流程状态
    private var currentIndex = -1
    /**
     * Once true, the next dialNext ends the run instead of dialing again.
     */
    private var callingEmergency = false
    /**
     * Set only when OFFHOOK follows RINGING; the timeout then does nothing and onCallEnded
     * finishes the run.
     */
    private var answered = false
    private var hangingUp = false
    /**
     * Non-null only while a call is in progress; onCallState and the timeout ignore everything
     * while it is null.
     */
    private var currentNumber: String? = null
    /**
     * Wall-clock time of the latest dial. It is the lower bound of the call-log query (less 2 s),
     * and delayed work compares it with a saved copy to detect a newer dial.
     */
    private var dialAtWall: Long = 0L

    // 通话状态机（RINGING→OFFHOOK→IDLE 判定接通 vs 未接通）
    private var lastCallState = TelephonyManager.CALL_STATE_IDLE
    private var sawRinging = false
    private var offhook = false

    /**
     * When false, no IDLE can arrive, so the timeout fallback ends each call and the call-log
     * check is skipped.
     */
    private var listenerOk = false
    /**
     * Lets restoreSpeaker undo only a speaker change that enableSpeaker made.
     */
    private var speakerEnabled = false
    private var tm: TelephonyManager? = null
    private var listenerLegacy: PhoneStateListenerImpl? = null
    private var callback31: TelephonyCallbackImpl? = null

    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending timeout.
     */
    private val timeoutRunnable = Runnable { onCallTimeout() }

    fun isActive(): Boolean = active

    /**
     * Ignored while a run is active. The listener is registered before the first dial so that
     * call's state changes are seen; with no usable contacts the first dialNext goes straight to
     * the emergency number.
     */
    fun start(context: Context, contactNumbers: List<String>, emergencyNum: String, perCallTimeoutSec: Int) {
        if (active) return
        appContext = context.applicationContext
        contacts = contactNumbers.map { it.trim() }.filter { it.isNotEmpty() }
        emergencyNumber = emergencyNum.trim().ifEmpty { "120" }
        // Seconds to milliseconds, then clamped: 3 gives 5000, 25 gives 25000, 300 gives 120000.
        perCallTimeoutMs = (perCallTimeoutSec * 1000L).coerceIn(5_000L, 120_000L)
        currentIndex = -1
        callingEmergency = false
        active = true
        hangingUp = false
        emit("started", mapOf("total" to contacts.size))
        registerListener()
        dialNext()
    }

    fun cancel() {
        if (!active) return
        emit("cancelled", emptyMap())
        teardown()
    }

    /**
     * Drops every pending handler runnable (timeout, fallback, speaker, delayed dialNext). It ends
     * the call and restores the speaker before clearing appContext, because both of those steps
     * need the context.
     */
    private fun teardown() {
        handler.removeCallbacksAndMessages(null)
        endCallIfActive()
        unregisterListener()
        restoreSpeaker()
        active = false
        currentNumber = null
        appContext = null
    }

    /** 拨下一个：联系人按序；全部未接通 → 补拨急救号码；已拨急救号码 → 结束。 */
    private fun dialNext() {
        if (!active) return
        if (!callingEmergency) {
            // The index is advanced before the bound check: with two contacts, indices 0 and 1 are
            // dialed and index 2 triggers the escalation.
            currentIndex += 1
            if (currentIndex < contacts.size) {
                dial(contacts[currentIndex])
                return
            }
            callingEmergency = true
            emit("escalated120", emptyMap())
            dial(emergencyNumber)
            return
        }
        // 急救号码也已拨过：结束流程
        finishFlow()
    }

    private fun dial(number: String) {
        // Once teardown has cleared the context, a late dial does nothing.
        val ctx = appContext ?: return
        // A missing CALL_PHONE permission ends the whole run, not just this number, since every
        // later dial would fail the same way.
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // 没拨号权限：上报失败并结束流程
            emit("failed", mapOf("error" to "no_call_phone_permission"))
            finishFlow()
            return
        }
        currentNumber = number
        dialAtWall = System.currentTimeMillis()
        // Per-call reset; lastCallState goes back to IDLE so an IDLE seen before this call leaves
        // the idle state is not taken as its end.
        sawRinging = false
        offhook = false
        answered = false
        hangingUp = false
        lastCallState = TelephonyManager.CALL_STATE_IDLE
        emit(if (callingEmergency) "dialing120" else "dialing", mapOf(
            "index" to currentIndex,
            "number" to number,
            "name" to if (callingEmergency) "120急救" else null
        ))

        var ok = false
        try {
            // Uri.encode keeps characters such as # or * in the number from being read as URI
            // syntax.
            ctx.startActivity(
                Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            ok = true
        } catch (_: Throwable) {
            ok = false
        }
        if (!ok) {
            emit("failed", mapOf("error" to "dial_failed", "number" to number))
            // 拨失败也算未接通 → 推进下一个（给显示一点时间）
            handler.postDelayed({ dialNext() }, 1000L)
            return
        }
        // The timeout is armed only after the call intent was started.
        handler.postDelayed(timeoutRunnable, perCallTimeoutMs)
    }

    // ---------------- 通话状态监听 ----------------

    private fun registerListener() {
        val ctx = appContext ?: return
        tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        listenerOk = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = TelephonyCallbackImpl()
                callback31 = cb
                // The main executor delivers callbacks on the main thread, where the rest of the
                // state is changed.
                tm?.registerTelephonyCallback(ctx.mainExecutor, cb)
            } else {
                val l = PhoneStateListenerImpl()
                listenerLegacy = l
                @Suppress("DEPRECATION")
                tm?.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
            }
            true
        } catch (_: Throwable) {
            false
        }
        if (!listenerOk) emit("warn", mapOf("error" to "no_phone_state_listener"))
    }

    /**
     * Errors are ignored and the references are cleared either way, so a later start registers
     * afresh.
     */
    private fun unregisterListener() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                callback31?.let { tm?.unregisterTelephonyCallback(it) }
            } else {
                @Suppress("DEPRECATION")
                listenerLegacy?.let { tm?.listen(it, PhoneStateListener.LISTEN_NONE) }
            }
        } catch (_: Throwable) {}
        callback31 = null
        listenerLegacy = null
        listenerOk = false
    }

    /** 由通话状态监听回调分发到这里（主线程）。 */
    @Suppress("DEPRECATION")
    fun onCallState(state: Int) {
        // State changes between calls, such as after onCallEnded has cleared currentNumber, are
        // dropped.
        if (!active || currentNumber == null) return
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                sawRinging = true
                emit("ringing", mapOf("index" to currentIndex))
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (!offhook) {
                    offhook = true
                    // Outgoing calls go off-hook without ringing, whether or not the contact
                    // answers, so any OFFHOOK cancels the timeout and an answered call is not hung
                    // up; the call then runs until it ends.
                    handler.removeCallbacks(timeoutRunnable)
                    if (sawRinging) {
                        // 振铃后进入通话 = 接通
                        answered = true
                        emit("connected", mapOf("index" to currentIndex))
                    } else {
                        // 没看到振铃的 OFFHOOK：先标记，最终以通话记录为准
                        emit("offhook", mapOf("index" to currentIndex))
                    }
                    // 外放保持通话
                    handler.postDelayed({ enableSpeaker() }, 500L)
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // 仅在曾经非 IDLE 后才算"挂断"（忽略初始 IDLE）
                if (lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                    onCallEnded()
                }
            }
        }
        // Recorded after handling, so the IDLE branch compares against the previous state.
        lastCallState = state
    }

    /** 单次呼叫超时未接通：挂断，挂断结束后判定结果并推进下一个。 */
    private fun onCallTimeout() {
        // Does nothing once the call was answered or has already ended.
        if (!active || currentNumber == null || answered) return
        emit("timeout", mapOf("index" to currentIndex))
        hangingUp = true
        endCallIfActive()
        // 保险：4 秒后若仍没收到 IDLE 回调，手动推进一次
        val wall = dialAtWall
        handler.postDelayed({
            // The fallback runs only for the call it was set for, and only if no IDLE has arrived
            // since the timeout, so a normal hang-up is not advanced twice. Without a state
            // listener no IDLE can arrive, so it always runs.
            if (active && currentNumber != null && dialAtWall == wall &&
                (!listenerOk || lastCallState != TelephonyManager.CALL_STATE_IDLE)) {
                emit("warn", mapOf("error" to "end_call_failed"))
                onCallEnded()
            }
        }, 4_000L)
    }

    /** 通话结束：接通已记录直接结束；否则读通话记录分类未接通原因。 */
    private fun onCallEnded() {
        // Values are copied before currentNumber is cleared, because the later steps, including
        // the background query, still need them.
        handler.removeCallbacks(timeoutRunnable)
        val number = currentNumber
        val wall = dialAtWall
        val wasAnswered = answered
        offhook = false
        currentNumber = null
        restoreSpeaker()

        // A call seen ringing and then going off-hook ends the run without a call-log check.
        if (wasAnswered) {
            finishFlow()
            return
        }
        // Without a listener, or without a number, the call is counted as missed and the next one
        // follows 1.2 s later.
        if (number != null && listenerOk) {
            bg.execute {
                val outcome = queryCallOutcome(number, wall)
                // The outcome is applied on the main thread, where all other state changes happen.
                // The flow may have been cancelled, or cancelled and started again with a new dial,
                // during the query, hence the active and dial time checks.
                handler.post {
                    // The dial time saved in wall must still match: a newer dial would make this
                    // result stale.
                    if (!active || dialAtWall != wall) return@post
                    when (outcome) {
                        CallOutcome.ANSWERED -> {
                            emit("connected", mapOf("index" to currentIndex))
                            finishFlow()
                        }
                        CallOutcome.REJECTED -> {
                            emit("rejected", mapOf("index" to currentIndex))
                            handler.postDelayed({ dialNext() }, 1200L)
                        }
                        else -> { // NO_ANSWER 或 UNKNOWN：未接，推进下一个
                            emit("noanswer", mapOf("index" to currentIndex))
                            handler.postDelayed({ dialNext() }, 1200L)
                        }
                    }
                }
            }
        } else {
            handler.postDelayed({ dialNext() }, 1200L)
        }
    }

    /** 读通话记录判定最新一条该号码通话的类型（需 READ_CALL_LOG），有轻微重试等待日志落库。 */
    private fun queryCallOutcome(number: String, dialWall: Long): CallOutcome {
        // Without READ_CALL_LOG the outcome is UNKNOWN, which the caller handles like a missed
        // call.
        val ctx = appContext ?: return CallOutcome.UNKNOWN
        if (ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return CallOutcome.UNKNOWN
        }
        // 尾部 7 位匹配，兼容国家码 / 区号等归一化差异
        val tail = number.takeLast(7)
        // Up to three tries with 1.2 s pauses, roughly 2.4 s of waiting plus query time, while the
        // log entry is written. An empty or failing query retries, and an interrupt returns
        // UNKNOWN at once.
        repeat(3) { attempt ->
            try {
                ctx.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.TYPE, CallLog.Calls.DURATION),
                    "${CallLog.Calls.NUMBER} LIKE ? AND ${CallLog.Calls.DATE} >= ?",
                    arrayOf("%$tail", (dialWall - 2_000L).toString()),
                    "${CallLog.Calls.DATE} DESC"
                )?.use { c ->
                    if (c.moveToFirst()) {
                        // Columns come back in projection order: 0 is TYPE and 1 is DURATION.
                        val type = c.getInt(0)
                        val duration = c.getLong(1)
                        return when {
                            type == CallLog.Calls.REJECTED_TYPE -> CallOutcome.REJECTED
                            // An outgoing entry with a non-zero duration means the call connected;
                            // zero duration means it was not answered.
                            type == CallLog.Calls.OUTGOING_TYPE && duration > 0L -> CallOutcome.ANSWERED
                            type == CallLog.Calls.OUTGOING_TYPE -> CallOutcome.NO_ANSWER
                            else -> CallOutcome.UNKNOWN
                        }
                    }
                }
            } catch (_: Throwable) {}
            if (attempt < 2) {
                try { Thread.sleep(1200L) } catch (_: InterruptedException) { return CallOutcome.UNKNOWN }
            }
        }
        // If three tries find no matching entry, the call is counted as not answered.
        return CallOutcome.NO_ANSWER
    }

    /**
     * Both the final call and the permission failure end here, so "ended" is emitted before
     * teardown clears the state.
     */
    private fun finishFlow() {
        emit("ended", emptyMap())
        teardown()
    }

    // ---------------- 系统集成：挂断 / 扬声器（用 try-catch 规避 SDK 差异） ----------------

    @Suppress("DEPRECATION")
    private fun endCallIfActive() {
        val ctx = appContext ?: return
        try {
            // Below Android P, or without ANSWER_PHONE_CALLS, nothing hangs up here; the timeout
            // fallback then moves the run on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    ctx.getSystemService(TelecomManager::class.java)?.endCall()
                }
            }
        } catch (_: Throwable) {}
        hangingUp = false
    }

    @Suppress("DEPRECATION")
    private fun enableSpeaker() {
        val ctx = appContext ?: return
        try {
            // Sets the flag before switching, so restoreSpeaker also undoes a partial change if a
            // later step throws.
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            speakerEnabled = true
            // On S and later the built-in speaker is picked as the communication device, and the
            // speakerphone flag is also set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
                am.isSpeakerphoneOn = true
            } else {
                am.isSpeakerphoneOn = true
            }
            emit("speakerOn", emptyMap())
        } catch (_: Throwable) {}
    }

    @Suppress("DEPRECATION")
    private fun restoreSpeaker() {
        // Cleared first, so a second call, or one after appContext is gone, changes nothing.
        if (!speakerEnabled) return
        speakerEnabled = false
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            am.isSpeakerphoneOn = false
        } catch (_: Throwable) {}
    }

    // ---------------- util ----------------

    private fun emit(phase: String, extra: Map<String, Any?>) {
        // Each event carries its phase and a timestamp; because the right-hand map wins in
        // Kotlin's map plus, an extra key named "phase" or "at" would replace these.
        SosBridge.emitCall(mapOf("phase" to phase, "at" to System.currentTimeMillis()) + extra)
    }

    @Suppress("DEPRECATION")
    private class PhoneStateListenerImpl : PhoneStateListener() {
        /**
         * The reported number is ignored; only the state is passed on.
         */
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            SosCallEngine.onCallState(state)
        }
    }

    /**
     * Callback form of the call-state listener used on Android S and later; registerListener
     * chooses it there instead of PhoneStateListenerImpl.
     */
    private class TelephonyCallbackImpl :
        TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            SosCallEngine.onCallState(state)
        }
    }
}
