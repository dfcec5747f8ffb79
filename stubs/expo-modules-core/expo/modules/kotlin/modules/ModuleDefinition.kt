// Stand-in for expo-modules-core (the Expo runtime is not available here): the module definition DSL.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

/**
 * A function that JavaScript can call: its declared parameter types (without the promise) and its body.
 * An async function gets the promise as its last argument and returns nothing.
 */
class FunctionDefinition(
  val name: String,
  val parameterTypes: List<KClass<*>>,
  val isAsync: Boolean,
  private val body: (args: List<Any?>, promise: Promise?) -> Any?,
) {
  fun call(args: List<Any?>, promise: Promise? = null): Any? {
    // Here a wrong argument count throws IllegalArgumentException from require; in Expo it is
    // reported as a coded exception (InvalidArgsNumberException).
    require(args.size == parameterTypes.size) { "$name takes ${parameterTypes.size} arguments, got ${args.size}" }
    return body(args, promise)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name: String? = null
  val events = mutableListOf<String>()
  val functions = linkedMapOf<String, FunctionDefinition>()
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun add(name: String, types: List<KClass<*>>, isAsync: Boolean, body: (List<Any?>, Promise?) -> Any?) {
    functions[name] = FunctionDefinition(name, types, isAsync, body)
  }

  fun Function(name: String, body: () -> Any?) =
    add(name, emptyList(), false) { _, _ -> body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(P0::class), false) { a, _ -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class, P1::class), false) { a, _ -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, listOf(P0::class, P1::class, P2::class), false) { a, _ -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, listOf(P0::class, P1::class, P2::class, P3::class), false) { a, _ ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class), false) { a, _ ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) =
    add(name, emptyList(), true) { _, p -> body(p!!) }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) =
    add(name, listOf(P0::class), true) { a, p -> body(a[0] as P0, p!!) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1, Promise) -> Unit) =
    add(name, listOf(P0::class, P1::class), true) { a, p -> body(a[0] as P0, a[1] as P1, p!!) }

  fun build() = ModuleDefinitionData(requireNotNull(name), events, functions, onCreate, onDestroy)
}

/** `ModuleDefinition { … }` in a module's `definition()`. */
@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
