// Stand-in for expo-modules-core (the Expo runtime is not available here): an async function's result.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
