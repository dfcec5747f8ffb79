// Stand-in for expo-modules-core (the Expo runtime is not available here): an error with a code for JavaScript.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
