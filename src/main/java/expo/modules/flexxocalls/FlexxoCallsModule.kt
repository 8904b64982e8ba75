/*
 * Bridges JavaScript calls to the notification, ongoing-call service and ringer helpers and to the
 * Android audio, power and window APIs. A static reference to the live module lets native code
 * outside JavaScript push call actions through emitAction. That reference is set when the module
 * is created and cleared when it is destroyed. Audio-device watching runs only while JavaScript
 * observes "onAudioDevicesChanged". The proximity wake lock lives in a field so that a repeated
 * acquire does nothing and destroy can release it.
 */
package expo.modules.flexxocalls

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// The Expo surface for the call system: show/cancel the incoming-call
// notification, the ringback, the ongoing-call foreground service,
// proximity + show-when-locked, the audio-device set, and the
// full-screen-intent permission.
//
// Call actions delivered through a new intent are forwarded as
// "onCallAction" events; the intent the activity was launched with is
// read and consumed by [takeLaunchAction].
class FlexxoCallsModule : Module() {
    /**
     * Non-null exactly while a callback is registered with the AudioManager; watchDevices and
     * stopWatchingDevices use it to avoid registering twice and to find what to unregister.
     */
    private var deviceCallback: AudioDeviceCallback? = null
    private var proximity: PowerManager.WakeLock? = null
    /**
     * Passed to registerAudioDeviceCallback so device add and remove callbacks run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Every function that touches context throws IllegalArgumentException with this message when
     * the React context is gone.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext) { "React context is not available" }

    private val audio: AudioManager
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Does nothing when there is no current activity, and the block runs later on the UI thread,
     * so the calling function returns before it takes effect.
     */
    private fun onUi(block: (Activity) -> Unit) {
        val act = appContext.currentActivity ?: return
        act.runOnUiThread { block(act) }
    }

    override fun definition() = ModuleDefinition {
        Name("FlexxoCalls")
        Events("onCallAction", "onAudioDevicesChanged")

        OnCreate {
            instance = this@FlexxoCallsModule
            CallNotifications.ensureChannels(context)
        }

        OnDestroy {
            // The identity check keeps an older module's destroy from clearing the reference after
            // a newer module has already set it.
            if (instance === this@FlexxoCallsModule) instance = null
            stopWatchingDevices()
            releaseProximity()
        }

        OnNewIntent { intent ->
            CallNotifications.actionOf(intent)?.let { a ->
                CallNotifications.clearAction(intent)
                sendEvent("onCallAction", a)
            }
        }

        OnStartObserving("onAudioDevicesChanged") { watchDevices() }
        OnStopObserving("onAudioDevicesChanged") { stopWatchingDevices() }

        // Returns and consumes the call action carried by the current
        // activity's intent, if any.
        Function("takeLaunchAction") {
            val act = appContext.currentActivity
            val a = CallNotifications.actionOf(act?.intent)
            CallNotifications.clearAction(act?.intent)
            // Returns null when the intent carries no action; otherwise each bundle key maps to
            // its string value.
            a?.let { bundleToMap(it) }
        }

        Function("showIncomingCall") {
                // timeoutMs arrives from JavaScript as a Double, and toLong truncates it, so
                // 30000.9 becomes 30000.
                callId: String, callerName: String, handle: String,
                deviceToken: String, livekitUrl: String, token: String?, timeoutMs: Double ->
            CallNotifications.showIncoming(
                context,
                IncomingCall(
                    callId,
                    callerName,
                    handle,
                    deviceToken,
                    livekitUrl,
                    token,
                    timeoutMs.toLong(),
                ),
            )
        }

        Function("cancelIncomingCall") { callId: String? ->
            CallNotifications.cancelIncoming(context, callId)
        }

        // Which call is currently ringing, or null.
        Function("ringingCallId") {
            CallNotifications.ringingCallId
        }

        Function("startOngoingCall") { callerName: String, callId: String ->
            OngoingCallService.start(context, callerName, callId)
        }

        Function("stopOngoingCall") {
            OngoingCallService.stop(context)
        }

        Function("startRingback") { Ringer.startRingback() }
        Function("stopRingback") { Ringer.stopRingback() }

        Function("setShowWhenLocked") { on: Boolean ->
            onUi { act ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    act.setShowWhenLocked(on)
                    act.setTurnScreenOn(on)
                }
            }
        }

        Function("isDeviceLocked") {
            CallNotifications.isLocked(context)
        }

        // Sends the app's task to the background.
        Function("moveToBackground") {
            onUi { act -> act.moveTaskToBack(true) }
        }

        Function("setProximityScreenOff") { on: Boolean ->
            if (on) acquireProximity() else releaseProximity()
        }

        Function("getAudioDevices") {
            audioDevices()
        }

        // Full-screen-intent eligibility (Android 14+ user-gated).
        Function("canUseFullScreenIntent") {
            // Below Android 14 there is no user-controlled gate, so the result is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .canUseFullScreenIntent()
            } else true
        }

        Function("openFullScreenIntentSettings") {
            // Below Android 14 this does nothing. NEW_TASK is needed because the activity is
            // started from the application context rather than an activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.startActivity(Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private fun audioDevices(): List<Map<String, Any>> {
        // Earpiece and speaker are always listed first, whatever getDevices reports.
        val out = mutableListOf<Map<String, Any>>(
            mapOf("type" to "earpiece", "name" to "Phone"),
            mapOf("type" to "speaker", "name" to "Speaker"),
        )
        // Entries are de-duplicated by a "type:name" key. A headset exposed as both SCO and A2DP
        // with the same product name yields one "bluetooth" entry.
        val seen = HashSet<String>()
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach { d ->
            val type = when (d.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
                AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
                // TYPE_BLE_HEADSET is used only on API 31 and later; on older versions the device
                // is skipped.
                AudioDeviceInfo.TYPE_BLE_HEADSET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth" else null
                else -> null
            } ?: return@forEach
            // A missing or blank product name falls back to "Bluetooth" or "Headphones" according
            // to the mapped type.
            val name = d.productName?.toString()?.takeIf { it.isNotBlank() }
                ?: if (type == "bluetooth") "Bluetooth" else "Headphones"
            if (seen.add("$type:$name")) out.add(mapOf("type" to type, "name" to name))
        }
        return out
    }

    private fun watchDevices() {
        // Registering is idempotent, so a second start of observing adds no second callback.
        if (deviceCallback != null) return
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = notifyDevices()
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = notifyDevices()
        }
        deviceCallback = cb
        audio.registerAudioDeviceCallback(cb, main)
    }

    private fun stopWatchingDevices() {
        deviceCallback?.let { audio.unregisterAudioDeviceCallback(it) }
        deviceCallback = null
    }

    private fun notifyDevices() {
        // Exceptions from sendEvent are swallowed so that they never propagate out of the audio
        // callback on the main thread.
        try {
            sendEvent("onAudioDevicesChanged", mapOf("devices" to audioDevices()))
        } catch (_: Exception) {
        }
    }

    private fun acquireProximity() {
        // A lock that is still held is kept as it is, so repeated calls with true do not stack
        // acquires.
        if (proximity?.isHeld == true) return
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // When the device lacks proximity wake-lock support, no lock is created and the call is a
        // no-op.
        if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "flexxo:call-proximity").apply {
            // Because the lock is not reference-counted, a single release frees it.
            setReferenceCounted(false)
            // Four hours, so a lock that is never released still expires.
            acquire(4 * 60 * 60 * 1000L)
        }
    }

    private fun releaseProximity() {
        // The isHeld check skips releasing a lock whose timeout has already let it go.
        proximity?.let { if (it.isHeld) it.release() }
        proximity = null
    }

    private fun bundleToMap(b: Bundle): Map<String, Any?> =
        b.keySet().associateWith { b.getString(it) }

    companion object {
        /**
         * Volatile because emitAction may be called from threads other than the one that set or
         * cleared the reference.
         */
        @Volatile private var instance: FlexxoCallsModule? = null

        // Sends a call action to JS if the module is alive; false otherwise.
        fun emitAction(action: String, callId: String): Boolean {
            // Returns false when no module is alive or sendEvent throws, so the caller can tell
            // the action did not reach JavaScript.
            val m = instance ?: return false
            return try {
                val payload = Bundle().apply {
                    putString("action", action)
                    putString("callId", callId)
                }
                m.sendEvent("onCallAction", payload)
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
