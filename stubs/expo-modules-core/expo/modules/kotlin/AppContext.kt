// Stand-in for expo-modules-core (the Expo runtime is not available here): the module's context.
package expo.modules.kotlin

import android.content.Context

/**
 * What the host hands a module: the Android context and where its events go.
 */
class AppContext {
  var reactContext: Context? = null

  /** 接收模块事件：(事件名, 载荷) */
  var eventListener: ((name: String, body: Map<String, Any?>) -> Unit)? = null
}
