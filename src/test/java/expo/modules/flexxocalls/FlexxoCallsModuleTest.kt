/*
 * Checks FlexxoCallsModule through ExampleHost, which calls its functions by name, settles the
 * main looper and started services, and records the events it sends. Each test gets a new host, so
 * the module, launcher activity and observers start fresh.
 */
package expo.modules.flexxocalls

import android.app.*
import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import android.os.*
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlexxoCallsModuleTest {
    private val host = ExampleHost()
    private val app = host.app

    /**
     * Arguments follow IncomingCall's order: id, caller, handle, device token, LiveKit URL, null
     * token and a 5000 ms timeout.
     */
    private fun ring(id: String) = host.call("showIncomingCall", id, "Al", "+1", "dev", "wss://lk", null, 5000.0)

    @Test
    fun loadAndUnload() {
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CallNotifications.INCOMING_CHANNEL))
        assertTrue(FlexxoCallsModule.emitAction("decline", "c1"))
        assertEquals("onCallAction", host.events.last().first)
        // Marks the proximity wake lock level as supported, so setProximityScreenOff can take the
        // lock.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        host.call("setProximityScreenOff", true)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        host.definition.onDestroy()
        // After onDestroy, emitAction reports false and the wake lock is released.
        assertFalse(FlexxoCallsModule.emitAction("decline", "c1") || ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun incomingCallRingsUntilTimeoutOrCancel() {
        ring("c1")
        val n = host.notifications().single()
        assertEquals(listOf("Al", "Decline", "Answer"), listOf(n.extras.get(Notification.EXTRA_TITLE)) + n.actions.map { it.title })
        assertNotNull(n.fullScreenIntent)
        // c2 is not ringing, so c1 keeps ringing.
        host.call("cancelIncomingCall", "c2")
        assertEquals("c1", host.call("ringingCallId"))
        // Advancing 5000 ms fires the timeout posted by showIncoming, which clears c1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertNull(host.call("ringingCallId"))
        ring("c2")
        // A null id cancels whatever rings.
        host.call("cancelIncomingCall", null)
        assertEquals(0, host.notifications().size)
    }

    @Test
    fun tappedActionIsSentOrTakenOnceAtLaunch() {
        ring("c1")
        // Kept before the tap to show that the tap strips the action extra from the same intent.
        val intent = host.actionIntent("Answer")
        host.tap("Answer")
        val a = host.events.last().second as Bundle
        assertEquals(listOf("answer", "c1", "wss://lk"), listOf("action", "callId", "livekitUrl").map { a.getString(it) })
        assertNull(CallNotifications.actionOf(intent))
        // An activity launched from the Decline intent gives takeLaunchAction one map; the second
        // call returns null, since the extra is gone.
        host.module.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java, host.actionIntent("Decline")).get()
        assertEquals("decline", (host.call("takeLaunchAction") as Map<*, *>)["action"])
        assertNull(host.call("takeLaunchAction"))
    }

    @Test
    fun ongoingCallAndRingback() {
        host.call("startOngoingCall", "Al", "c1")
        assertEquals("Al", shadowOf(host.service!!.get()).lastForegroundNotification.extras.get(Notification.EXTRA_TITLE))
        host.call("stopOngoingCall")
        assertNull(host.service)
        "startRingback startRingback stopRingback startRingback stopRingback".split(" ").forEach { host.call(it) }
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun activityAndDeviceJobs() {
        val activity = shadowOf(host.activity.get())
        host.call("setShowWhenLocked", true)
        host.call("moveToBackground")
        assertTrue(activity.showWhenLocked && activity.turnScreenOn && activity.isTaskMovedToBack)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // With the keyguard locked, isDeviceLocked is true; canUseFullScreenIntent is expected to
        // be false here.
        assertEquals(listOf(true, false), listOf(host.call("isDeviceLocked"), host.call("canUseFullScreenIntent")))
        host.call("openFullScreenIntentSettings")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun audioDevicesOnceEachAndSentWhileObserved() {
        fun add(type: Int) = shadowOf(app.getSystemService(AudioManager::class.java))
            .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), true).also { host.settle() }
        listOf(TYPE_BLUETOOTH_SCO, TYPE_BLUETOOTH_A2DP, TYPE_WIRED_HEADSET).forEach(::add)
        val devices = host.call("getAudioDevices") as List<Map<*, *>>
        // Earpiece and speaker come first, Bluetooth appears once though SCO and A2DP were both
        // added, and wired follows.
        assertEquals(listOf("earpiece", "speaker", "bluetooth", "wired"), devices.map { it["type"] })
        assertEquals(mapOf("devices" to devices), host.events.last().second)
        // Stops observing; the later HDMI device must send no event.
        host.definition.onStopObserving.values.single()()
        host.events.clear()
        add(TYPE_HDMI)
        assertEquals(0, host.events.size)
    }
}
