/*
 * Runs a foreground service that collects location fixes from whichever of the GPS and network
 * providers are enabled, and appends each fix as one JSON line to a file in the app's private
 * storage. onStartCommand either tears everything down for the stop action, or first promotes the
 * service to the foreground and only then registers a listener. The listener field is shared by
 * registerListener and stopListener, so each new registration removes the previous one. Writes to
 * the points file are serialized through FILE_LOCK, and pointsFile gives other code the same path.
 */
package expo.modules.shouhulocation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.File

/**
 * 位置前台常驻服务：进程在后台也能按间隔（默认 5 分钟）拿一次定位，把坐标追加写到私有文件。
 */
class ShouhuLocationService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Returns START_STICKY after a successful start, so the system may recreate the service. A
   * recreated service gets a null intent and falls back to DEFAULT_INTERVAL.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopListener()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }

    // 每 interval ms 取一次点。
    val interval = intent?.getLongExtra(EXTRA_INTERVAL, DEFAULT_INTERVAL) ?: DEFAULT_INTERVAL

    // 前台服务起不来就不注册定位。
    if (!startInForeground()) return START_NOT_STICKY
    registerListener(interval)
    return START_STICKY
  }

  // 起前台服务；返回是否真起来了。
  private fun startInForeground(): Boolean {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(NotificationChannel("shouhu_location", "位置守护", NotificationManager.IMPORTANCE_LOW))
    }

    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val pi = PendingIntent.getActivity(
      this, 0, launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, "shouhu_location")
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    })
      .setContentTitle("守护铃 · 位置守护中")
      .setContentText("正在后台守护家人位置，点击返回应用")
      .setSmallIcon(applicationInfo.icon)
      .setContentIntent(pi)
      .setOngoing(true)
      .build()

    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      true
    } catch (e: Exception) {
      // 带 type 失败时退回不带 type 再试一次；仍失败则停掉服务。
      Log.e(TAG, "typed startForeground failed", e)
      try {
        startForeground(NOTIFICATION_ID, notification)
        true
      } catch (e2: Exception) {
        Log.e(TAG, "fallback startForeground failed, stop self", e2)
        stopSelf()
        false
      }
    }
  }

  @SuppressLint("MissingPermission")
  private fun registerListener(intervalMs: Long) {
    val lm = getSystemService(LOCATION_SERVICE) as LocationManager
    // Clearing any earlier listener first means a repeated start command, for example one with a
    // new interval, replaces the registration instead of adding a second one.
    stopListener()

    // 权限在 requestLocationUpdates 前检。
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    val listener = LocationListener { loc ->
      appendPoint(loc.latitude, loc.longitude, loc.accuracy.toDouble(), System.currentTimeMillis())
    }
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    val enabled = providers.filter { lm.isProviderEnabled(it) }
    // If permission is missing or no provider is enabled, the listener field stays null because
    // stopListener already cleared it.
    if (enabled.isEmpty()) return
    // 每个 provider 的 requestLocationUpdates 独立 try/catch。
    for (p in enabled) {
      try {
        // Both providers share one listener, so a fix from either one is written. The value 20f is
        // the minimum distance in meters between updates, and callbacks run on the main looper.
        lm.requestLocationUpdates(p, intervalMs, 20f, listener, mainLooper)
      } catch (e: Exception) {
        // 单个 provider 失败不影响其他。
      }
    }
    // 留给 stopListener 注销。
    this.listener = listener
  }

  private var listener: LocationListener? = null

  private fun stopListener() {
    val lm = getSystemService(LOCATION_SERVICE) as LocationManager
    val l = listener
    if (l != null) {
      try { lm.removeUpdates(l) } catch (e: Exception) {}
    }
    listener = null
  }

  // 点写 app 私有 filesDir，jsonl 一行一点；文件超过上限时只保留最后 KEEP_LINES 行。
  private fun appendPoint(lat: Double, lng: Double, acc: Double, ts: Long) {
    try {
      val f = pointsFile(this)
      synchronized(FILE_LOCK) {
        if (f.length() > MAX_FILE_BYTES) {
          // Trimming happens before the new point is appended, so the file can exceed the limit by
          // one line. For example, a file holding 2000 lines that grows past 512 KiB is rewritten
          // with its last 500 lines plus a trailing newline, and then the new point is appended.
          val kept = f.readLines().takeLast(KEEP_LINES).joinToString("\n", postfix = "\n")
          f.writeText(kept)
        }
        f.appendText("""{"latitude":$lat,"longitude":$lng,"accuracy":$acc,"timestamp":$ts}""" + "\n")
      }
    } catch (e: Exception) {
      // 写不进盘就跳过这一点。
    }
  }

  override fun onDestroy() {
    stopListener()
    super.onDestroy()
  }

  companion object {
    const val TAG = "ShouhuLocationService"
    const val NOTIFICATION_ID = 339969
    const val ACTION_STOP = "expo.modules.shouhulocation.STOP"
    const val EXTRA_INTERVAL = "interval"
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    const val DEFAULT_INTERVAL = 5L * 60L * 1000L
    const val MAX_FILE_BYTES = 512L * 1024L
    const val KEEP_LINES = 500
    /**
     * One lock in the companion serves every service instance in the process, so a trim and an
     * append never interleave on the file.
     */
    val FILE_LOCK = Any()

    fun pointsFile(ctx: Context): File = File(ctx.filesDir, "shouhu-bg-points.jsonl")
  }
}
