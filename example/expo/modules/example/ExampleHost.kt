// Example host: does the Expo runtime's part (the React Native app that loads these modules) on
// Robolectric's Android. Not a test: `mvn test` does not run it; start it with example/run.
package expo.modules.example

import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Loads the modules named in expo-module.config.json, then runs each command-line call in turn:
 * `Module.function(jsonArgs…)`, or `grant:PERMISSION` for the user granting a permission.
 * Prints every result and event, and starts or stops the services the modules ask for.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class ExampleHost {
  /**
   * The Robolectric application. Every module gets it as reactContext, and it records the services
   * that modules start and stop.
   */
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Live service controllers, keyed by service class name. Each class has at most one controller,
   * and its size is reused as the startId.
   */
  private val services = linkedMapOf<String, ServiceController<out Service>>()
  // 已处理的启动请求数：启动记录留在 Robolectric 的列表里，stopService 才能像 Android 一样回答
  private var handledStarts = 0

  @Test
  fun run() {
    // 宿主应用有启动页（前台服务的通知点开它）
    val launcher = ComponentName(app.packageName, "${app.packageName}.MainActivity")
    // Registers an activity with a launcher intent filter, so a lookup of the package's launch
    // activity finds one.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    // Read relative to the working directory. Each entry under android.modules is a class name
    // that needs a no-argument constructor. If two modules share a definition name, associateBy
    // keeps the last.
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until names.length()).map { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      val definition = module.definition()
      // The context and event listener are set before onCreate runs, so onCreate can already use
      // them.
      module.appContext.reactContext = app
      module.appContext.eventListener = { name, body -> println("event ${definition.name}.$name $body") }
      definition.onCreate?.invoke()
      definition
    }.associateBy { it.name }

    // Calls arrive from main as a JSON array of strings in a system property. Without it, the list
    // is empty and only setup and teardown run.
    for (call in JSONArray(System.getProperty("example.calls", "[]")).let { a -> (0 until a.length()).map(a::getString) }) {
      if (call.startsWith("grant:")) {
        shadowOf(app).grantPermissions(call.removePrefix("grant:"))
        continue
      }
      // For `Memo.add(1, "x")`, module is "Memo", function is "add", and args parses "[1, \"x\"]".
      // Without parentheses, substringAfter returns ")", which leaves "[]".
      val module = call.substringBefore('.')
      val function = call.substringAfter('.').substringBefore('(')
      val args = JSONArray("[" + call.substringAfter('(', ")").removeSuffix(")") + "]")
      val definition = modules[module]?.functions?.get(function)
      if (definition == null) {
        println("$call: no such function")
        continue
      }
      // 像 Expo 一样，一次调用出错只算这次调用的错误，后面的调用照常进行
      val result = try {
        invoke(definition, args)
      } catch (e: Exception) {
        "error: $e"
      }
      println("$call -> $result")
    }
    // Teardown runs after all calls, and runAndroid follows it, so services that modules stop in
    // onDestroy are also handled.
    modules.values.forEach { it.onDestroy?.invoke() }
    runAndroid()
  }

  /** 按声明的参数类型转换 JSON 值，像 Expo 一样；异步函数等 promise 落定（最多 10 秒）。 */
  private fun invoke(definition: FunctionDefinition, json: JSONArray): String {
    // Arguments follow the declared parameter positions. A missing JSON value becomes null through
    // opt, and extra values are ignored.
    val args = definition.parameterTypes.mapIndexed { i, type -> convert(json.opt(i), type) }
    if (!definition.isAsync) {
      // A function that returns Unit prints as "null".
      val value = definition.call(args).takeUnless { it == Unit }
      runAndroid()
      return "$value"
    }
    var outcome: String? = null
    definition.call(args, object : Promise {
      override fun resolve(value: Any?) { outcome = "resolved $value" }
      override fun reject(exception: CodedException) { outcome = "rejected ${exception.code}: ${exception.message}" }
    })
    // 按次数计时：System.nanoTime() 在 Robolectric 里跟随主线程时钟
    repeat(500) {
      // 500 rounds of 20 ms sleeps give about 10 s of wall time. Each round first drains the main
      // looper, so posted work can settle the promise.
      if (outcome != null) return outcome!!
      runAndroid()
      Thread.sleep(20)
    }
    return outcome ?: "still pending after 10 s"
  }

  /**
   * JSON numbers are narrowed to the declared numeric type. Other types are passed through
   * unchanged.
   */
  private fun convert(value: Any?, type: kotlin.reflect.KClass<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == Int::class -> (value as Number).toInt()
    type == Long::class -> (value as Number).toLong()
    type == Double::class -> (value as Number).toDouble()
    // Each element becomes its string form, so [1,"a"] gives ["1","a"].
    type == List::class -> (value as JSONArray).let { a -> (0 until a.length()).map { a.get(it).toString() } }
    else -> value
  }

  /** 跑主线程队列，并像 Android 一样启动 / 停止模块请求的服务。 */
  private fun runAndroid() {
    val shadowApp = shadowOf(app)
    // Repeats until a full pass changes nothing, because a started service can post work that
    // starts or stops other services.
    do {
      shadowOf(Looper.getMainLooper()).idle()
      var changed = false
      // Only start requests after the ones already handled are processed; the list itself is never
      // cleared.
      for (intent in shadowApp.allStartedServices.drop(handledStarts)) {
        handledStarts++
        changed = true
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
          // Created once per class. Later starts of the same class send a new command to the same
          // instance.
          Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, services.size)
        // If the service went to the foreground, its notification title and text are printed with
        // the start.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        println("service $name started" + (notification?.let {
          ", foreground: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getString(Notification.EXTRA_TEXT)}"
        } ?: ""))
      }
      while (true) {
        val intent = shadowApp.nextStoppedService ?: break
        changed = true
        stop(intent.component!!.className)
      }
      // Picks up services that called stopSelf.
      services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { changed = true; stop(it) }
    } while (changed)
  }

  private fun stop(name: String) {
    // A name with no live controller returns without printing.
    services.remove(name)?.destroy() ?: return
    println("service $name stopped")
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // Packs the command-line calls into the property that run reads. The exit code is 0 only if
      // the run succeeded.
      System.setProperty("example.calls", JSONArray(args.toList()).toString())
      val result = JUnitCore().run(ExampleHost::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
