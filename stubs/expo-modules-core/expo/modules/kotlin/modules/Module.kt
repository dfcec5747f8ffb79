// Stand-in for expo-modules-core (the Expo runtime is not available here): the base of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.eventListener?.invoke(name, body)
  }
}
