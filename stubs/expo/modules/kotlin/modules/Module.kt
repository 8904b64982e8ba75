// Stand-in for Expo's module API (expo-modules-core): keeps a module's hooks and functions for a host.
@file:Suppress("UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

class AppContext(val reactContext: Context?, var currentActivity: Activity?, val onEvent: (String, Any?) -> Unit)

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition

    /**
     * Only hands the event to the host's callback, where expo-modules-core delivers it to
     * JavaScript listeners.
     */
    fun sendEvent(name: String, body: Bundle?) = appContext.onEvent(name, body)

    fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    val functions = HashMap<String, (List<Any?>) -> Any?>()
    var onCreate = {}
    var onDestroy = {}
    var onNewIntent: (Intent) -> Unit = {}
    val onStartObserving = HashMap<String, () -> Unit>()
    val onStopObserving = HashMap<String, () -> Unit>()

    init { block() }

    fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.asList())

    /**
     * Name and Events record nothing here, unlike expo-modules-core, where Name sets the module's
     * JavaScript name and Events declares what it may send.
     */
    fun Name(name: String) {}
    fun Events(vararg names: String) {}
    fun OnCreate(body: () -> Unit) { onCreate = body }
    fun OnDestroy(body: () -> Unit) { onDestroy = body }
    fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }
    fun OnStartObserving(event: String, body: () -> Unit) { onStartObserving[event] = body }
    fun OnStopObserving(event: String, body: () -> Unit) { onStopObserving[event] = body }

    fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }

    // Member extensions, so that a lambda without parameters takes the one above.
    fun <R, P0> ModuleDefinition.Function(name: String, body: (P0) -> R) { functions[name] = { body(it[0] as P0) } }

    fun <R, P0, P1> ModuleDefinition.Function(name: String, body: (P0, P1) -> R) { functions[name] = { body(it[0] as P0, it[1] as P1) } }

    fun <R, P0, P1, P2, P3, P4, P5, P6> ModuleDefinition.Function(name: String, body: (P0, P1, P2, P3, P4, P5, P6) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }
    }
}
