package expo.modules

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import java.time.Duration
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls a module's functions as the Expo host does, and keeps the events it sends. */
class Js(module: Module) {
  val app = RuntimeEnvironment.getApplication()!!
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val definition = module.definition()

  /** Main-looper time that passes at each wait step. */
  var step: Duration = Duration.ZERO

  init {
    val launcher = ComponentName(app.packageName, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    module.appContext.reactContext = app
    module.appContext.eventListener = { name, body -> events += name to body }
    definition.onCreate?.invoke()
  }

  fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name).call(args.toList())

  /** Runs an async function, then [then] (device input), and waits until its promise settles. */
  fun await(name: String, vararg args: Any?, then: () -> Unit = {}): Any? {
    var settled: Array<Any?>? = null
    definition.functions.getValue(name).call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { settled = arrayOf(value) }
      override fun reject(exception: CodedException) { settled = arrayOf(exception) }
    })
    then()
    // 最多约 10 秒（模块代码里的时钟是 Robolectric 的，这里按次数计）
    repeat(2000) {
      if (settled != null) return settled!![0]
      shadowOf(Looper.getMainLooper()).idleFor(step)
      Thread.sleep(5)
    }
    return settled?.get(0) ?: error("$name did not settle")
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  fun destroy() = definition.onDestroy?.invoke()
}
