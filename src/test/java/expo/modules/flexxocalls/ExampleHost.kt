// The example host: Expo's part for FlexxoCallsModule under Robolectric, for tests and stdin (README).
package expo.modules.flexxocalls

import android.app.*
import android.app.Notification.*
import android.content.*
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import kotlin.system.exitProcess

// Starts the launcher activity and the module, and observes its events.
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Robolectric's application; all system services below come from it.
     */
    val app = RuntimeEnvironment.getApplication()!!
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Registering Activity as the launcher lets openApp's getLaunchIntentForPackage find it
     * instead of failing on !!.
     */
    val activity = ComponentName(app, Activity::class.java).let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        Robolectric.buildActivity(Activity::class.java).setup()
    }
    /**
     * Every sendEvent lands in events as a name and body pair.
     */
    val module = FlexxoCallsModule().apply { appContext = AppContext(app, activity.get()) { n, b -> events += n to b } }
    /**
     * onCreate runs first, then every observer starts, as if a listener had subscribed to each
     * event.
     */
    val definition = module.definition().apply { onCreate(); onStartObserving.values.forEach { it() } }
    var service: ServiceController<OngoingCallService>? = null

    /**
     * Settles after each call, so posted work and services run before the result is read.
     */
    fun call(name: String, vararg args: Any?) = definition.call(name, *args).also { settle() }

    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications!!

    /**
     * Finds the first button with this title across all notifications and returns the intent its
     * PendingIntent would send.
     */
    fun actionIntent(title: String) =
        shadowOf(notifications().flatMap { it.actions.asList() }.first { it.title == title }.actionIntent).savedIntent!!

    /**
     * Delivers the button's intent to the running activity and to the module's OnNewIntent hook,
     * as a tap would.
     */
    fun tap(title: String) = actionIntent(title).let {
        activity.newIntent(it)
        definition.onNewIntent(it)
        settle()
    }

    // Runs due main-looper work and the service that the module started or stopped.
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // A started service is created and given one start command, so its foreground notification
        // exists.
        shadowOf(app).nextStartedService?.let {
            service = Robolectric.buildService(OngoingCallService::class.java, it).create().startCommand(0, 1)
        }
        // A stop destroys the tracked controller and forgets it.
        shadowOf(app).nextStoppedService?.let { service?.destroy(); service = null }
    }

    @Test
    fun run() {
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.split(' ').filter { it.isNotEmpty() }.ifEmpty { return@forEachLine }
            if (words[0] == "tap") tap(line.substringAfter("tap ").trim())
            else println(call(words[0], *words.drop(1).map { it.toBooleanStrictOrNull() ?: it.toDoubleOrNull() ?: it.takeIf { it != "null" } }.toTypedArray()))
            events.forEach { println("event ${it.first} ${it.second}") }
            events.clear()
            // Prints each shown notification's title, text and button titles after the command's
            // events.
            notifications().forEach { println("notification ${it.extras.get(EXTRA_TITLE)}: ${it.extras.get(EXTRA_TEXT)} ${it.actions.orEmpty().map { a -> a.title }}") }
        }
        definition.onDestroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit code is the number of failed tests, each printed to stderr.
            exitProcess(JUnitCore().run(ExampleHost::class.java).failures.onEach { System.err.println(it.trace) }.size)
        }
    }
}
