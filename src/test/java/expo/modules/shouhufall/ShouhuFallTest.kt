/*
 * Drives ShouhuFallModule and FallDetectionService with synthetic accelerometer samples on
 * Robolectric. watch starts the watch through the module, then builds the requested service by
 * hand and adds an accelerometer to its SensorManager before onStartCommand. feed moves the clock
 * 200 ms before each sample. A fall is therefore 3 resting samples, 2 near-weightless ones, one 30
 * m/s² hit and 19 samples with gravity on x: 25 samples, or 5 s. Tests count the lines of the
 * events file that the service writes and readFallEvents returns.
 */
package expo.modules.shouhufall

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import expo.modules.Js
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ShouhuFallTest {
  private val js = Js(ShouhuFallModule())
  private lateinit var sensors: SensorManager

  /** startFallWatch as JS calls it, then Android starts the service it asked for. */
  private fun watch(riding: Boolean = false): FallDetectionService {
    js.grant(android.Manifest.permission.POST_NOTIFICATIONS)
    js.call("startFallWatch", 6.0, 25.0, 3500.0, 2.0, riding)
    // Takes the start request the module recorded and builds the service from that exact intent,
    // as Android would.
    val service = Robolectric.buildService(FallDetectionService::class.java, shadowOf(js.app).nextStartedService).create()
    sensors = service.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // feed finds this sensor with getDefaultSensor, so it has to exist; it is added before
    // startCommand runs.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    return service.startCommand(0, 1).get()
  }

  /** Accelerometer samples every 200 ms. */
  private fun feed(x: Float, y: Float, z: Float, times: Int = 1) = repeat(times) {
    // The clock moves before delivery, so any time window in the service sees samples 200 ms
    // apart.
    ShadowSystemClock.advanceBy(Duration.ofMillis(200))
    shadowOf(sensors).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(x, y, z)).build())
  }

  private fun rest() = feed(0f, 0f, 9.81f, 3)
  private fun dropAndHit() { feed(0f, 0f, 1f, 2); feed(0f, 30f, 0f) }
  /**
   * Gravity on x instead of z ends the fall in a different posture from rest; 19 samples cover 3.8
   * s.
   */
  private fun lieStill() = feed(9.81f, 0f, 0f, 19)
  private fun fall() { rest(); dropAndHit(); lieStill() }
  private fun recorded() = FallDetectionService.readEvents(js.app).size

  @Test
  fun fallIsRecordedAlertedAndEscalated() {
    val service = watch()
    assertEquals("守护铃 · 跌倒守护中",
      shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    fall()
    val nm = js.app.getSystemService(NotificationManager::class.java)
    assertEquals("检测到可能的跌倒", shadowOf(nm).getNotification(FallDetectionService.ALERT_NOTIFICATION_ID)
      .extras.getString(Notification.EXTRA_TITLE))
    val escalation = shadowOf(js.app).nextStartedService
    assertEquals("expo.modules.shouhusos.SosEscalationService", escalation.component!!.className)
    // The escalation request carries the 90 s grace period in its delay_ms extra.
    assertEquals(90_000L, escalation.getLongExtra("delay_ms", 0))
    val events = js.call("readFallEvents") as List<*>
    assertEquals(1, events.size)
    // 9.81 matches the magnitude of a still sample, not the 30 of the impact.
    assertEquals(9.81, (events[0] as Map<*, *>)["magnitude"] as Double, 0.01)
  }

  @Test
  fun readFallEventsSkipsBadLinesAndClearsTheFile() {
    // Whole numbers in the file come back as doubles; the malformed and blank lines are dropped.
    // The second read is empty, so reading also clears the file.
    FallDetectionService.eventsFile(js.app).writeText("{\"timestamp\":5,\"magnitude\":26.5}\nnot json\n\n")
    assertEquals(listOf(mapOf("timestamp" to 5.0, "magnitude" to 26.5)), js.call("readFallEvents"))
    assertEquals(emptyList<Any>(), js.call("readFallEvents"))
  }

  @Test
  fun stopFallWatchStopsTheService() {
    js.call("stopFallWatch")
    // No watch was started first; only the stopService request is checked.
    assertEquals(FallDetectionService::class.java.name, shadowOf(js.app).nextStoppedService.component!!.className)
  }

  @Test
  fun ridingSuppressesDetection() {
    watch(riding = true)
    fall()
    assertEquals(0, recorded())
  }

  @Test
  fun bouncesThrowsAndUnchangedPostureAreNotFalls() {
    watch()
    // 三次碰撞落在 8 秒内：拍打 / 弹跳
    rest(); dropAndHit(); feed(0f, 15f, 0f); dropAndHit(); feed(0f, 15f, 0f); dropAndHit(); lieStill()
    assertEquals(0, recorded())
    // Moves the clock 10 s so the next case starts well outside the bounces' 8 s window.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    // 下落前 400 ms 内有尖峰：乱扔
    rest(); feed(0f, 30f, 0f); dropAndHit(); lieStill()
    assertEquals(0, recorded())
    // 姿态与下落前相同：放下手机
    rest(); dropAndHit(); feed(0f, 0f, 9.81f, 19)
    assertEquals(0, recorded())
  }

  @Test
  fun secondFallWithinCooldownIsNotRecorded() {
    watch()
    fall()
    // The second fall follows right after the first and adds no record.
    fall()
    assertEquals(1, recorded())
    // Even 60 s after the second fall, a third is expected to add no record.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
    fall()
    assertEquals(1, recorded())
  }

  @Test
  fun eventsFileKeepsItsLast100LinesPastTheCap() {
    val file = FallDetectionService.eventsFile(js.app)
    // 2000 lines are written before the fall. The count of 101, starting at 1901, means the file
    // is cut to its last 100 lines (1901 to 2000) and the new event is appended after them.
    file.writeText((1..2000).joinToString("") { "{\"timestamp\":$it,\"magnitude\":30.0}\n" })
    watch()
    fall()
    val events = js.call("readFallEvents") as List<*>
    assertEquals(101, events.size)
    assertEquals(1901.0, (events[0] as Map<*, *>)["timestamp"])
  }
}
