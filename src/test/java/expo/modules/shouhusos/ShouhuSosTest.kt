/*
 * Robolectric tests that drive ShouhuSosModule through its JavaScript-facing functions and check
 * what reaches Android: sent SMS, started activities and services, foreground notifications, and
 * the events the module emits. Call-flow tests change TelephonyManager call states through its
 * shadow and advance main-looper time with pass(), then compare the ordered "phase" values of the
 * onSosCallEvent events. The fall tests arm the escalation, run SosEscalationService by hand with
 * a delay, and check whether a touch or a disarm stops the call and the text.
 */
package expo.modules.shouhusos

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import expo.modules.Js
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
class ShouhuSosTest {
  private val js = Js(ShouhuSosModule())
  private val sms = shadowOf(js.app.getSystemService(SmsManager::class.java))
  private val phone = shadowOf(js.app.getSystemService(TelephonyManager::class.java))

  /**
   * SosCallEngine is called without an instance, so a call flow left running would carry its state
   * into the next test unless it is cancelled here.
   */
  @After
  fun endCallFlow() = SosCallEngine.cancel()

  /**
   * Keeps only the payloads of js.events entries named onSosCallEvent, in the order they were
   * emitted.
   */
  private fun calls() = js.events.filter { it.first == "onSosCallEvent" }.map { it.second }
  private fun phases() = calls().map { it["phase"] }

  /** Lets main-looper time pass, once a post from the background call-log check is in (0.5 s at most). */
  private fun pass(ms: Long) {
    // The loop stops at the first check that finds the looper busy; if nothing is posted within 50
    // × 10 ms, time is advanced anyway.
    val looper = shadowOf(Looper.getMainLooper())
    for (i in 1..50) if (looper.isIdle) Thread.sleep(10) else break
    looper.idleFor(Duration.ofMillis(ms))
  }

  /**
   * Ringing followed straight by idle, with no off-hook state in between, is an unanswered call;
   * the 1.3 s that follow cover the pause before the next number is dialed.
   */
  private fun ringThenHangUp() {
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
    js.idle()
    pass(1300)
  }

  @Test
  fun sendSosSmsReportsEachNumber() {
    // Without SEND_SMS, every number maps to false.
    assertEquals(mapOf("1" to false, "2" to false), js.await("sendSosSms", listOf("1", "2"), "救命"))
    js.grant(Manifest.permission.SEND_SMS)
    // Keys keep the numbers exactly as given; the padded number still succeeds and the blank one
    // fails.
    assertEquals(mapOf("13800000001" to true, " 13800000002 " to true, " " to false),
      js.await("sendSosSms", listOf("13800000001", " 13800000002 ", " "), "救命"))
    // The padded number was sent trimmed, and it was the last one sent.
    assertEquals("13800000002", sms.lastSentTextMessageParams.destinationAddress)
  }

  @Test
  fun foregroundGuardRunsInTheForegroundUntilStopped() {
    js.call("startForegroundGuard")
    // Robolectric records the started service without running it, so its start intent is fed into
    // a service controller here to run onCreate and onStartCommand.
    val service = Robolectric.buildService(SosForegroundService::class.java, shadowOf(js.app).nextStartedService)
      .create().startCommand(0, 1).get()
    val extras = shadowOf(service).lastForegroundNotification.extras
    assertEquals(js.app.getString(R.string.shouhu_sos_fg_title), extras.getString(Notification.EXTRA_TITLE))
    assertEquals(js.app.getString(R.string.shouhu_sos_fg_text), extras.getString(Notification.EXTRA_TEXT))
    js.call("stopForegroundGuard")
    assertEquals(SosForegroundService::class.java.name, shadowOf(js.app).nextStoppedService.component!!.className)
  }

  @Test
  fun gestureServiceReportsTouches() {
    js.call("openAccessibilitySettings")
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(js.app).nextStartedActivity.action)
    val controller = Robolectric.buildService(SosGestureService::class.java).create()
    controller.get().onServiceConnected()
    assertEquals(true, js.await("isGestureServiceEnabled"))
    assertEquals(true, (js.await("getPermissionStatus") as Map<*, *>)["accessibility"])
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    controller.get().onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED))
    val touchedAt = js.call("getLastTouchAt") as Long
    // The clicked event produces exactly one onSosGesture event, whose "at" equals the value
    // getLastTouchAt returns.
    assertEquals(listOf("onSosGesture" to mapOf("at" to touchedAt, "eventType" to AccessibilityEvent.TYPE_VIEW_CLICKED)), js.events)
    controller.destroy()
    assertEquals(false, js.await("isGestureServiceEnabled"))
    assertEquals(false, (js.await("getPermissionStatus") as Map<*, *>)["accessibility"])
    // With the service destroyed, listing it as "package/class" in the secure setting is enough
    // for the check to report true again.
    Settings.Secure.putString(js.app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "${js.app.packageName}/expo.modules.shouhusos.SosGestureService")
    assertEquals(true, js.await("isGestureServiceEnabled"))
  }

  @Test
  fun permissionStatusMapsEachPermission() {
    js.grant(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS)
    val status = js.await("getPermissionStatus") as Map<*, *>
    // Only the two granted permissions read true; SEND_SMS was not granted, and the battery
    // whitelist is false unless set.
    assertEquals(listOf(true, false, true, false),
      listOf("callPhone", "sendSms", "answerPhoneCalls", "batteryWhitelisted").map { status[it] })
  }

  @Test
  fun batteryOptimizationRequestOpensTheSystemPage() {
    js.call("requestIgnoreBatteryOptimizations")
    val intent = shadowOf(js.app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
    assertEquals("package:${js.app.packageName}", intent.dataString)
  }

  @Test
  fun sosCallDialsContactsInTurnUntilOneAnswers() {
    js.grant(Manifest.permission.CALL_PHONE)
    // Contacts are dialed in order, with "120" as the emergency number and a 25 s ring timeout, as
    // the timeout tests show.
    js.call("startSosCall", listOf("111", "222"), "120", 25)
    assertEquals("tel:111", shadowOf(js.app).nextStartedActivity.dataString)
    ringThenHangUp()
    assertEquals(true, js.call("isSosCallActive"))
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
    // speakerOn events are left out of the comparison; the second dialing event is the fifth
    // payload, which is why index 4 is checked below.
    assertEquals(listOf("started", "dialing", "ringing", "noanswer", "dialing", "ringing", "connected", "ended"),
      phases().filter { it != "speakerOn" })
    assertEquals("222", calls()[4]["number"])
    assertEquals(false, js.call("isSosCallActive"))
  }

  @Test
  fun sosCallMovesOnAfterTimeoutThenDialsTheEmergencyNumber() {
    js.grant(Manifest.permission.CALL_PHONE)
    // A blank emergency number still escalates to "120", as the last dialed number below shows.
    js.call("startSosCall", listOf("111"), " ", 25)
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    // 25 s trips the ring timeout, 4 s covers the warning that follows, and 1.3 s covers the pause
    // before 120 is dialed: timeout, warn, noanswer, escalated120, dialing120.
    pass(25_000)
    pass(4_000)
    pass(1_300)
    assertEquals(listOf("started", "dialing", "ringing", "timeout", "warn", "noanswer", "escalated120", "dialing120"), phases())
    assertEquals("120", calls().last()["number"])
    // An unanswered 120 call ends the flow with noanswer followed by ended.
    ringThenHangUp()
    assertEquals(listOf("noanswer", "ended"), phases().takeLast(2))
  }

  @Test
  fun sosCallTimeoutHangsUpOnlyTheCallItWasSetFor() {
    js.grant(Manifest.permission.CALL_PHONE)
    js.call("startSosCall", listOf("111", "222"), "120", 25)
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    pass(25_000)
    // 超时挂断立刻成功，随即拨下一个
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
    js.idle()
    pass(1_300)
    // 去电不振铃直接摘机；对方接通后通话不被超时挂断
    phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    // 30 s is longer than the 25 s timeout, so a flow still active afterwards shows the answered
    // call was not hung up; an off-hook state without ringing gives an "offhook" phase rather than
    // "connected".
    pass(30_000)
    assertEquals(listOf("started", "dialing", "ringing", "timeout", "noanswer", "dialing", "offhook"),
      phases().filter { it != "speakerOn" })
    assertEquals(true, js.call("isSosCallActive"))
  }

  /** A telephony manager that refuses call state listeners, as without the phone state permission. */
  @Implements(TelephonyManager::class)
  class RefusingTelephonyManager : ShadowTelephonyManager() {
    /**
     * Applies only from API 31, where registration goes through registerTelephonyCallback.
     */
    @Implementation(minSdk = 31)
    override fun registerTelephonyCallback(executor: Executor?, callback: Any?) {
      throw SecurityException("refused")
    }
  }

  @Test
  @Config(shadows = [RefusingTelephonyManager::class])
  fun sosCallMovesOnAfterTimeoutWithoutACallStateListener() {
    js.grant(Manifest.permission.CALL_PHONE)
    js.call("startSosCall", listOf("111"), "120", 25)
    pass(25_000)
    pass(4_000)
    pass(1_300)
    // Without a listener, a warning follows started, no ringing or noanswer phases appear, and the
    // timer alone moves the flow on to the timeout and 120.
    assertEquals(listOf("started", "warn", "dialing", "timeout", "warn", "escalated120", "dialing120"), phases())
  }

  @Test
  fun sosCallCancelsAndFailsWithoutPermission() {
    js.call("startSosCall", listOf("111"), "120", 25)
    assertEquals(listOf("started", "failed", "ended"), phases())
    // The payload at index 1 is the failed event.
    assertEquals("no_call_phone_permission", calls()[1]["error"])
    js.grant(Manifest.permission.CALL_PHONE)
    js.call("startSosCall", listOf("111"), "120", 25)
    js.call("cancelSosCall")
    assertEquals(listOf("started", "dialing", "cancelled"), phases().takeLast(3))
    assertEquals(false, js.call("isSosCallActive"))
  }

  /** A fall's escalation, as FallDetectionService starts it, after [delayMs] with an optional touch at half time. */
  private fun escalate(touch: Boolean = false) {
    ShadowSystemClock.advanceBy(Duration.ofHours(1))
    // The delay is passed as the delay_ms extra, and the two 45 s steps put the optional touch at
    // the midpoint of the 90 s.
    Robolectric.buildService(SosEscalationService::class.java, Intent().putExtra("delay_ms", 90_000L))
      .create().startCommand(0, 1)
    pass(45_000)
    // The touch comes from a separately created gesture service instance.
    if (touch) Robolectric.buildService(SosGestureService::class.java).create().get()
      .onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED))
    pass(45_000)
  }

  @Test
  fun unansweredFallTextsAndCallsTheArmedContacts() {
    js.grant(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
    js.call("armFallEscalation", listOf("13800000001", " ", "13800000002"), "guid-1", "13900000000", 2)
    escalate()
    // Only the first armed contact has been dialed by the time these events are read.
    assertEquals(listOf("started", "dialing"), phases())
    assertEquals("13800000001", calls()[1]["number"])
    // Polls for up to 50 × 20 ms, because the text can arrive later than the call events checked
    // above.
    repeat(50) { if (sms.lastSentTextMessageParams == null) Thread.sleep(20) }
    assertEquals("13800000002", sms.lastSentTextMessageParams.destinationAddress)
    // The text contains the number passed as the third argument to armFallEscalation.
    assertTrue(sms.lastSentTextMessageParams.text.contains("13900000000"))
  }

  @Test
  fun escalationSendsNothingAfterATouchOrDisarm() {
    js.grant(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)
    js.call("armFallEscalation", listOf("13800000001"), "guid-1", "13900000000", 2)
    escalate(touch = true)
    js.call("disarmFallEscalation")
    escalate()
    js.call("armFallEscalation", listOf("13800000001"), "guid-1", "13900000000", 2)
    Robolectric.buildService(SosEscalationService::class.java, Intent().putExtra("delay_ms", 90_000L))
      .create().startCommand(0, 1)
    js.call("disarmFallEscalation")
    pass(90_000)
    assertEquals(emptyList<Any>(), phases())
    assertEquals(null, sms.lastSentTextMessageParams)
  }
}
