/*
 * Exposes the native SOS features to JavaScript: gesture-service status, permission checks, system
 * settings screens, emergency calls, fall escalation, SMS sending and a foreground guard. When the
 * module is created it installs event emitters on SosBridge, and on destroy it clears them, so
 * call and gesture events reach JS only while a module instance is alive. Most functions need the
 * React context and quietly return null, false or an empty map when it is missing. The actual work
 * is handed to the engine and service objects.
 */
package expo.modules.shouhusos

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS 侧入口 `ShouhuSos`。模块与 AccessibilityService 之间通过静态 [SosBridge] 转发事件。
 */
class ShouhuSosModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ShouhuSos")

    Events("onSosCallEvent", "onSosGesture")

    OnCreate {
      // Each emitter captures this module's sendEvent, so a later OnCreate replaces the previous
      // instance's emitters.
      SosBridge.callEventEmitter = { json -> sendEvent("onSosCallEvent", json) }
      SosBridge.gestureEventEmitter = { json -> sendEvent("onSosGesture", json) }
    }

    OnDestroy {
      // Nulling the emitters stops the bridge from calling sendEvent on a destroyed module.
      SosBridge.callEventEmitter = null
      SosBridge.gestureEventEmitter = null
    }

    /** Accessibility服务是否已开启(系统设置 + 运行实例 双校验) */
    AsyncFunction("isGestureServiceEnabled") { promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      // Any exception while reading the secure setting is treated as not enabled.
      val enabledInSettings = runCatching {
        val enabledServices = Settings.Secure.getString(
          ctx.contentResolver,
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        // The setting is a colon-separated list of package/class entries, so a substring match on
        // the class name finds this service's entry.
        enabledServices?.contains(SERVICE_COMPONENT) == true
      }.getOrDefault(false)

      // Either signal alone is enough, so a running instance reports true even if the settings
      // read failed.
      promise.resolve(SosGestureService.isRunning() || enabledInSettings)
    }

    /** 打开系统 Accessibility 设置页,让用户手动开启服务 */
    Function("openAccessibilitySettings") {
      val ctx = appContext.reactContext ?: return@Function null
      val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
        // NEW_TASK is required because the React context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // If the settings screen cannot be launched, the failure is swallowed and JS still receives
      // null.
      runCatching { ctx.startActivity(intent) }
      null
    }

    /** 最近一次全局手势时间戳 */
    Function("getLastTouchAt") {
      SosGestureService.lastTouchAt
    }

    // 权限预检：返回一张 key→granted 的表
    AsyncFunction("getPermissionStatus") { promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.resolve(emptyMap<String, Any>())
        return@AsyncFunction
      }
      val notificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      promise.resolve(
        mapOf(
          "callPhone" to ctx.granted(Manifest.permission.CALL_PHONE),
          "readPhoneState" to ctx.granted(Manifest.permission.READ_PHONE_STATE),
          "readCallLog" to ctx.granted(Manifest.permission.READ_CALL_LOG),
          "sendSms" to ctx.granted(Manifest.permission.SEND_SMS),
          // 低于28视为已具备
          "answerPhoneCalls" to
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
              ctx.granted(Manifest.permission.ANSWER_PHONE_CALLS)),
          "notifications" to (notificationManager?.areNotificationsEnabled() == true),
          "overlay" to runCatching { Settings.canDrawOverlays(ctx) }.getOrDefault(false),
          "batteryWhitelisted" to
            ((ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager)
              ?.isIgnoringBatteryOptimizations(ctx.packageName) == true),
          "accessibility" to SosGestureService.isRunning()
        )
      )
    }

    // 拉起系统的忽略电池优化申请页
    Function("requestIgnoreBatteryOptimizations") {
      val ctx = appContext.reactContext ?: return@Function null
      // The package: URI points the system dialog at this app specifically.
      val intent = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${ctx.packageName}")
      ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
      runCatching { ctx.startActivity(intent) }
      null
    }

    Function("startSosCall") { phoneNumbers: List<String>, message: String, timeoutSeconds: Int ->
      val ctx = appContext.reactContext
      if (ctx != null) {
        // With no context, the call request is dropped silently and JS gets no error.
        SosCallEngine.start(ctx, phoneNumbers, message, timeoutSeconds)
      }
      null
    }

    Function("cancelSosCall") {
      SosCallEngine.cancel()
      null
    }

    Function("isSosCallActive") {
      SosCallEngine.isActive()
    }

    // 去掉空白号码后交给 SosEscalationService
    Function("armFallEscalation") { phoneNumbers: List<String>, userGuid: String, phone: String, sensitivity: Int ->
      val ctx = appContext.reactContext ?: return@Function null
      // Empty and whitespace-only entries are dropped, but the numbers that remain are passed on
      // untrimmed, so " 110 " stays " 110 ".
      SosEscalationService.arm(ctx, phoneNumbers.filter { it.trim().isNotEmpty() }, userGuid, phone, sensitivity)
      null
    }

    Function("disarmFallEscalation") {
      val ctx = appContext.reactContext ?: return@Function null
      SosEscalationService.disarm(ctx)
      null
    }

    // 返回 `{ "phone": true | false }`——逐号码成败；在后台线程发送
    AsyncFunction("sendSosSms") { phoneNumbers: List<String>, message: String, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        // Without a context, every number is reported as failed. Duplicate numbers collapse into a
        // single key.
        promise.resolve(phoneNumbers.associateWith { false })
        return@AsyncFunction
      }
      // The send runs on its own thread, and the promise is resolved from that thread once
      // SosSmsSender returns.
      Thread { promise.resolve(SosSmsSender.send(ctx, phoneNumbers, message)) }.start()
    }

    Function("startForegroundGuard") {
      val ctx = appContext.reactContext ?: return@Function null
      // Exceptions from starting the service are swallowed, so JS cannot tell whether the guard
      // actually started.
      runCatching { SosForegroundService.start(ctx) }
      null
    }

    Function("stopForegroundGuard") {
      val ctx = appContext.reactContext ?: return@Function null
      runCatching { SosForegroundService.stop(ctx) }
      null
    }
  }

  /**
   * Checks one runtime permission against the app's current grants.
   */
  private fun Context.granted(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  companion object {
    /**
     * Used only as a substring to find in the enabled-services setting.
     */
    private const val SERVICE_COMPONENT = "expo.modules.shouhusos.SosGestureService"
  }
}
