/*
 * Runs as a foreground service that samples the accelerometer and feeds each reading through a
 * three-phase state machine (idle, free fall, stillness) to recognise a fall. onStartCommand reads
 * thresholds from the start intent and enters the foreground with an ongoing notification. Only
 * after that does it register the sensor. onSensorChanged hands every reading to onSample, which
 * also slows sampling after five minutes at rest. A confirmed fall goes to onFall, which applies a
 * cooldown, appends a JSON line to a local file, posts an alert, speaks a warning and starts a
 * separate escalation service; the companion's readEvents drains that file under the same lock.
 */
package expo.modules.shouhufall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.util.Log
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * 跌倒守护前台服务。
 *
 * 后台感知：
 *  - 前台服务（foregroundServiceType=health）+ 常驻通知，息屏/后台持续采样。
 *  - 自带 TYPE_ACCELEROMETER 独立采样。
 *  - 进静止期（stillSince ≥5min）自动降到 500ms 采样省电，检测到活动立刻切回。
 *
 * 检测逻辑：
 *  - 骑行免疫：ridingSuppressed=true 时直接丢弃样本，不入检测。
 *  - 自由落体（合成加速度 < freeFallThresh，默认 6 m/s²，≈0.6g）+ 随后碰撞
 *    （合成加速度 ≥ impactThresh，默认 25 m/s²，≈2.5g）+ 之后静止不动（stillnessWindowMs 内
 *     合加速度≈1g）。
 *  - 多次弹跳拦截：8 秒内已 ≥ BOUNCE_COUNT 次碰撞脉冲 → 判为行为动作（拍打/跳床/拍球），不报。
 *  - 日常动作豁免：静止时设备姿态较落体起点未显著变（< MIN_TILT_DEG）→ 放下/塞口袋，不报。
 *  - 乱扔拦截：自由落体前不久出现过大碰撞尖峰 → 大概率乱扔手机，放弃本轮，不报。
 *  - 不确认，直接告警：通知 + 震动 + 语音；同时拉起 SosEscalationService 做无应答升级
 *    （延迟 ESCALATION_DELAY_MS 经 Intent 传入）。
 *  - 命中后写入本地事件文件 + 60s 冷却。写入失败不阻断告警/升级。
 */
class FallDetectionService : Service(), SensorEventListener {

  /**
   * Set only once a sensor was actually registered, so setSamplingPeriod and stopSensor do nothing
   * when the device has no accelerometer.
   */
  private var sensorManager: SensorManager? = null

  /**
   * Current detection phase, one of IDLE, FREEFALL or STILLNESS; every path that rejects a
   * candidate fall writes IDLE back here.
   */
  private var phase = IDLE
  private var freefallAt = 0L
  private var stillSince = 0L          // 静止期起点（用于下调采样频率）
  /**
   * Tracks whether the slower still-period rate is active, so the listener is re-registered only
   * on a change of state and not on every sample.
   */
  private var samplingStill = false

  // 多次弹跳检测用：自由落体后的碰撞脉冲时刻（合加速度 ≥ impactThresh）。
  private val impacts = ArrayList<Long>()      // 8s 内碰撞次数 ≥ BOUNCE_COUNT → 多次弹跳（如拍打）
  private var lastSpikeAt = 0L         // 最近一次大碰撞尖峰时刻（看扔+落）
  private var preFallDir = doubleArrayOf()     // 自由落体起点方向
  private var lastRestDir = doubleArrayOf()    // 静止时方向（最近一次贴 1g 的姿态）
  private var ridingSuppressed = false
  /**
   * Timestamp of the impact sample; the stillness window is measured from it, not from the first
   * calm sample.
   */
  private var stillnessStart = 0L
  private var freeFallThresh = 6.0
  private var impactThresh = 25.0
  private var stillnessWindowMs = 3500L
  private var stillnessTol = 2.0
  /**
   * Wall-clock millisecond before which onFall ignores further detections.
   */
  private var cooldownUntil = 0L
  private var tts: TextToSpeech? = null
  /**
   * Written from the TextToSpeech init callback and read from sensor callbacks, hence volatile; it
   * stays false if initialisation fails, which silences speakAlert.
   */
  @Volatile private var ttsReady = false

  override fun onCreate() {
    super.onCreate()
    tts = TextToSpeech(this) { status -> ttsReady = (status == TextToSpeech.SUCCESS) }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A stop request tears down sensor, notification and service and returns before any thresholds
    // are parsed.
    if (intent?.action == ACTION_STOP) {
      stopSensor()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }

    // 启动参数：可覆盖默认阈值。
    freeFallThresh = intent?.getDoubleExtra(EXTRA_FREEFALL, 6.0) ?: 6.0
    // A sticky restart delivers a null intent, so every value falls back to its default, and
    // riding suppression is switched off again.
    impactThresh = intent?.getDoubleExtra(EXTRA_IMPACT, 25.0) ?: 25.0
    stillnessWindowMs = intent?.getLongExtra(EXTRA_STILLNESS_MS, 3500L) ?: 3500L
    stillnessTol = intent?.getDoubleExtra(EXTRA_STILLNESS_TOL, 2.0) ?: 2.0
    ridingSuppressed = intent?.getBooleanExtra(EXTRA_RIDING, false) ?: false

    // Each start command re-enters the foreground and re-registers the sensor, so repeated starts
    // only refresh thresholds.
    if (!startInForeground()) {
      // 未能进入前台：不注册传感器，不假装在监测。
      return START_NOT_STICKY
    }
    // 前台服务已确认后才起自带传感器。
    registerSensor()

    // 进程被杀后由系统自动重拉。
    return START_STICKY
  }

  /**
   * Returns true once startForeground succeeded, first with a service type matching the API level
   * and then untyped; on double failure the service stops itself and returns false.
   */
  private fun startInForeground(): Boolean {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(MONITOR_CHANNEL, "跌倒守护", NotificationManager.IMPORTANCE_LOW),
      )
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    // Request code 0 keeps this PendingIntent separate from the alert's, which uses 1.
    val pi = PendingIntent.getActivity(
      this, 0, launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION")
      Notification.Builder(this, MONITOR_CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    val notification = builder
      .setContentTitle("守护铃 · 跌倒守护中")
      .setContentText("正在后台守护，检测到异常会立即提醒")
      .setSmallIcon(applicationInfo.icon)
      .setContentIntent(pi)
      .setOngoing(true)
      .build()

    return try {
      // API 34+ uses the health type, API 29–33 the data-sync type, and older releases take no
      // type at all.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          MONITOR_NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH,
        )
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(MONITOR_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(MONITOR_NOTIFICATION_ID, notification)
      }
      true
    } catch (e: Exception) {
      Log.e(TAG, "typed startForeground failed", e)
      // 兜底：不带 type 再试一次；仍失败则自停。
      try {
        startForeground(MONITOR_NOTIFICATION_ID, notification)
        true
      } catch (e2: Exception) {
        Log.e(TAG, "fallback startForeground failed, stop self", e2)
        stopSelf()
        false
      }
    }
  }

  private fun registerSensor() {
    // Unregistering first keeps repeated start commands from adding the listener twice.
    stopSensor()
    val sm = getSystemService(SENSOR_SERVICE) as SensorManager
    // 跌倒检测用带方向的 TYPE_ACCELEROMETER（重力分量可算姿态→误报过滤）。
    val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: run {
      return
    }
    sm.registerListener(this, sensor, SAMPLING_ACTIVE_US)
    // A fresh registration always starts at the active rate, so the still-period bookkeeping is
    // reset to match.
    stillSince = 0L
    samplingStill = false
    sensorManager = sm
  }

  private fun setSamplingPeriod(periodUs: Int) {
    val sm = sensorManager ?: return
    val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
    // The rate can only be changed by unregistering and registering again; sensorManager itself is
    // left untouched.
    sm.unregisterListener(this)
    sm.registerListener(this, sensor, periodUs)
  }

  private fun stopSensor() {
    sensorManager?.unregisterListener(this)
    sensorManager = null
  }

  override fun onSensorChanged(event: SensorEvent?) {
    val event = event ?: return
    if (event.sensor?.type != Sensor.TYPE_ACCELEROMETER) return
    val x = event.values[0].toDouble()
    val y = event.values[1].toDouble()
    val z = event.values[2].toDouble()
    // Timestamps are wall-clock milliseconds, and every window and cooldown below is compared
    // against them.
    onSample(x, y, z, System.currentTimeMillis())
  }

  private fun onSample(x: Double, y: Double, z: Double, ts: Long) {
    // 骑行免疫
    if (ridingSuppressed) return

    val mag = sqrt(x * x + y * y + z * z)
    // Deviation from 1 g; it drives both the power-saving logic and, inside IDLE, the choice of
    // rest orientation.
    val dev = abs(mag - GRAVITY)

    // 静止期 → 下调频省电（独立于跌倒阶段）
    if (dev <= stillnessTol) {
      if (stillSince == 0L) stillSince = ts
      // Example: calm readings from t=0 switch to 500 ms sampling at the first calm sample at or
      // after t=300000; any single non-calm sample resets stillSince and restores 200 ms.
      if (!samplingStill && ts - stillSince >= STILL_DOWNGRADE_MS) {
        samplingStill = true
        setSamplingPeriod(SAMPLING_STILL_US)
      }
    } else {
      stillSince = 0L
      if (samplingStill) {
        samplingStill = false
        setSamplingPeriod(SAMPLING_ACTIVE_US)
      }
    }

    // Unit vector of the reading; comparing two of these by angle shows how far the phone's
    // orientation turned.
    val ux = x / mag; val uy = y / mag; val uz = z / mag   // 当前归一化方向

    when (phase) {
      IDLE -> {
        // 记录"扔+落"之前的大碰撞尖峰
        if (mag >= THROW_SPIKE_THRESH) lastSpikeAt = ts
        // 记录静止时方向（作为后续自由落体起点方向）
        if (dev <= stillnessTol) { lastRestDir = doubleArrayOf(ux, uy, uz) }
        if (mag < freeFallThresh) {
          // 进入自由落体：记起点方向
          phase = FREEFALL; freefallAt = ts
          // Copies the last calm orientation, which may be from well before the drop; if no calm
          // sample was seen yet it stays empty.
          preFallDir = lastRestDir
        }
      }
      // A fall needs consecutive samples: low readings, then one at or above impactThresh; a
      // single intermediate reading, or exceeding 800 ms in total, resets to IDLE.
      FREEFALL -> {
        // The timeout is checked before the reading itself, so a late impact is discarded too.
        if (ts - freefallAt > MAX_FREEFALL_MS) { phase = IDLE; return }
        if (mag < freeFallThresh) {
          // 仍失重：继续等（起点=进入失重时姿态，不更新）
        } else if (mag >= impactThresh) {
          // 碰撞脉冲：记入计数（多次弹跳拦截用），再走"静止确认"
          impacts.add(ts)
          // Example: impacts at 0, 3000 and 6000 ms leave all three in the list, because 6000-0 ≤
          // 8000.
          impacts.removeAll { ts - it > BOUNCE_WINDOW_MS }   // 只留 8s 内，滑窗计数
          // 乱扔拦截：下落前不久有显著碰撞尖峰 → 大概率乱扔，不报
          if (lastSpikeAt > 0 && (freefallAt - lastSpikeAt) <= THROW_SPIKE_WINDOW_MS) {
            phase = IDLE; return
          }
          phase = STILLNESS; stillnessStart = ts
        } else {
          // 落进 [freeFallThresh, impactThresh)：不足以算碰撞 → 复位
          phase = IDLE
        }
      }
      STILLNESS -> {
        // Every sample must stay within tolerance for the whole window; at 5 Hz a 3500 ms window
        // is roughly 18 consecutive calm readings.
        if (abs(mag - GRAVITY) <= stillnessTol) {
          if (ts - stillnessStart >= stillnessWindowMs) {
            phase = IDLE
            // 多次弹跳拦截：8s 内累计 ≥ BOUNCE_COUNT 次碰撞 → 拍打/跳床/拍球 等行为动作，不报
            val bounces = impacts.count { ts - it <= BOUNCE_WINDOW_MS }
            // 日常动作豁免：放下/塞口袋前后朝向几乎不变；跌倒则姿态较落体起点显著变化。
            // 没有落体起点方向时不做此豁免。
            val curDir = doubleArrayOf(ux, uy, uz)
            val preDir = preFallDir
            // Example: resting face up (0,0,1) and ending on its side (0,1,0) gives a dot product
            // of 0, i.e. 90°, which is at least 30°, so the posture counts as changed.
            val postureUnchanged = preDir.isNotEmpty() && angleDeg(preDir, curDir) < MIN_TILT_DEG
            // Both suppressions return after phase has already been reset to IDLE, so detection
            // simply resumes.
            if (bounces >= BOUNCE_COUNT || postureUnchanged) return
            onFall(ts, mag)
            return
          }
        } else {
          phase = IDLE   // 非静止 → 复位
        }
      }
    }
  }

  private fun angleDeg(a: DoubleArray, b: DoubleArray): Double {
    // Clamping keeps acos defined when rounding pushes the dot product of two unit vectors
    // slightly past ±1.
    val dot = (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]).coerceIn(-1.0, 1.0)
    return Math.toDegrees(acos(dot))
  }

  private fun onFall(ts: Long, mag: Double) {
    if (ts < cooldownUntil) return
    // The cooldown is set before any side effect, so a failure below cannot cause a repeat alert
    // within 60 s.
    cooldownUntil = ts + FALL_COOLDOWN_MS

    appendEvent(ts, mag)   // 记录留本地

    // 不确认，直接告警 + 拉起无应答升级
    alertNotification()
    speakAlert()
    startDisabilityEscalation()
  }

  /** 命中即拉起无应答升级服务，宽限时长经 delay_ms 传入。 */
  private fun startDisabilityEscalation() {
    // A missing or failing escalation service is only logged, leaving the alert already shown.
    runCatching {
      val i = Intent().apply {
        setClassName(packageName, "expo.modules.shouhusos.SosEscalationService")
        putExtra("delay_ms", ESCALATION_DELAY_MS)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i) else startService(i)
    }.onFailure { Log.e(TAG, "disability escalation start failed", it) }
  }

  // 跌倒后独立的"警报"通道（HIGH 重要度 + 震动），区别于常驻的"守护中"通道。
  private fun alertNotification() {
    // Returns early only on API 33+ without the permission; on older releases the permission
    // condition is ignored.
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      android.content.pm.PackageManager.PERMISSION_GRANTED &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    ) return
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        ALERT_CHANNEL, "跌倒警报", NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        enableVibration(true)
        vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
      }
      nm.createNotificationChannel(channel)
    }

    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val pi = PendingIntent.getActivity(
      this, 1, launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION") Notification.Builder(this, ALERT_CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    val n = builder
      .setContentTitle("检测到可能的跌倒")
      .setContentText("请点击屏幕确认您没事，否则将自动通知紧急联系人")
      .setSmallIcon(applicationInfo.icon)
      .setContentIntent(pi)
      .setFullScreenIntent(pi, true)   // 全屏提醒
      .setVibrate(longArrayOf(0, 600, 300, 600, 300, 600))
      .setAutoCancel(true)
      .build()
    nm.notify(ALERT_NOTIFICATION_ID, n)
  }

  private fun speakAlert() {
    val t = tts ?: return
    if (!ttsReady) return
    try {
      t.language = Locale.SIMPLIFIED_CHINESE
      t.setSpeechRate(0.85f)   // 略慢些，老人听清
      // QUEUE_FLUSH drops anything still queued so the warning plays immediately.
      t.speak("检测到您可能摔倒了，如果您没事，请点击我没事", TextToSpeech.QUEUE_FLUSH, null, "shouhu_fall_alert")
    } catch (_: Exception) { /* TTS 不可用不影响震动+通知 */ }
  }

  private fun appendEvent(ts: Long, mag: Double) {
    // 写文件失败不能冒泡崩进程、也不能阻断上层 onFall 拉起升级/通知。
    // FILE_LOCK 串行防同进程竞写。
    try {
      val f = eventsFile(this)
      // One JSON object per line, matching what readEvents parses.
      val line = "{\"timestamp\":$ts,\"magnitude\":$mag}\n"
      synchronized(FILE_LOCK) {
        // 控制文件大小 —— 超限时只保留最近 100 行
        if (f.length() > MAX_FILE_BYTES) {
          val tail = f.readLines().takeLast(KEEP_LINES).joinToString(separator = "\n", postfix = "\n")
          f.writeText(tail)
        }
        f.appendText(line)
      }
    } catch (_: Exception) {
      // 事件写入失败：丢这条不影响告警/求援/通知。
    }
  }

  override fun onDestroy() {
    stopSensor()
    // Releases the speech engine; any failure here is ignored so super.onDestroy still runs.
    try { tts?.shutdown() } catch (_: Exception) { /* noop */ }
    tts = null
    super.onDestroy()
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val MONITOR_CHANNEL = "shouhu_fall_monitor"
    const val ALERT_CHANNEL = "shouhu_fall_alert"
    const val MONITOR_NOTIFICATION_ID = 339970
    const val ALERT_NOTIFICATION_ID = 339971
    const val ACTION_STOP = "expo.modules.shouhufall.STOP"

    /**
     * Reference for 1 g; every stillness test compares the magnitude against it within
     * stillnessTol.
     */
    const val GRAVITY = 9.81
    const val MAX_FREEFALL_MS = 800L        // 自由落体持续上限，超时复位
    const val MIN_TILT_DEG = 30.0            // 静止时与落体起点方向夹角 ≥ 此值才算真跌倒（滤放下/塞口袋）
    const val BOUNCE_WINDOW_MS = 8000L       // 多次弹跳的统计窗口
    const val BOUNCE_COUNT = 3               // 窗口内碰撞 ≥ 此次数 → 拍打/跳床/拍球，不报
    const val THROW_SPIKE_WINDOW_MS = 400L   // 下落前多久内的碰撞尖峰算"扔+落"（乱扔拦截）
    const val THROW_SPIKE_THRESH = 25.0      // "扔+落"碰撞尖峰阈值
    const val FALL_COOLDOWN_MS = 60000L

    // —— 启动参数键（不传则用默认）——
    const val EXTRA_FREEFALL = "freeFallThresh"
    const val EXTRA_IMPACT = "impactThresh"
    const val EXTRA_STILLNESS_MS = "stillnessWindowMs"
    const val EXTRA_STILLNESS_TOL = "stillnessTolerance"
    const val EXTRA_RIDING = "ridingSuppressed"

    const val STILL_DOWNGRADE_MS = 5L * 60L * 1000L // 静止 ≥5 分进省电采样
    const val ESCALATION_DELAY_MS = 90_000L          // 无应答升级宽限（经 Intent 传给 SosEscalationService）
    const val SAMPLING_ACTIVE_US = 200_000  // 活跃期 200ms(5Hz)
    const val SAMPLING_STILL_US = 500_000   // 静止期 500ms(2Hz)，省电
    const val MAX_FILE_BYTES = 65536L
    const val KEEP_LINES = 100
    const val TAG = "FallDetectionService"

    /**
     * A plain JVM object, so it serialises appendEvent and readEvents only within this process.
     */
    val FILE_LOCK = Any()   // 事件文件读写锁

    // 阶段：空闲 → 自由落体 → 静止确认 → 告警+求援
    private const val IDLE = 0
    private const val FREEFALL = 1
    private const val STILLNESS = 2

    /** 本地事件文件（JSON Lines）。 */
    fun eventsFile(ctx: Context): File = File(ctx.filesDir, "shouhu-fall-events.jsonl")

    /**
     * Returns every parseable event with both fields as doubles, skips malformed lines, and
     * deletes the file, so each event is handed out once.
     */
    fun readEvents(ctx: Context): List<Map<String, Double>> {
      val out = mutableListOf<Map<String, Double>>()
      val f = eventsFile(ctx)
      synchronized(FILE_LOCK) {
        // Returning from inside synchronized still releases the lock; an absent file gives an
        // empty list.
        if (!f.exists()) return out
        for (line in f.readLines()) {
          val s = line.trim()
          if (s.isEmpty()) continue
          try {
            val o = JSONObject(s)
            out.add(mapOf("timestamp" to o.getDouble("timestamp"), "magnitude" to o.getDouble("magnitude")))
          } catch (_: Exception) { /* 跳过脏行 */ }
        }
        // 一次性：取走即删
        f.delete()
      }
      return out
    }
  }
}
