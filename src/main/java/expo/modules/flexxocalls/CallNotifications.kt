/*
 * Builds, shows and cancels the incoming-call notification, and carries a tapped button's choice
 * into the app's launch intent as a Bundle extra. Channels from ensureChannels must exist before
 * showIncoming or OngoingCallService posts to them. showIncoming records ringingCallId, posts the
 * notification and schedules its own cancel on the main looper after the call's timeout. Each
 * button reopens the launcher activity with its action bundle, which actionOf reads and
 * clearAction removes so it is handled once.
 */
package expo.modules.flexxocalls

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

// The incoming-call notification and the call actions of its buttons.
object CallNotifications {
    const val INCOMING_CHANNEL = "flexxo_incoming"
    const val ONGOING_CHANNEL = "flexxo_ongoing"
    private const val INCOMING_ID = 1
    private const val EXTRA_ACTION = "expo.modules.flexxocalls.CALL_ACTION"
    /**
     * Holds the pending auto-cancel; showIncoming empties it before posting, so at most one
     * timeout waits at a time.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set by showIncoming and cleared by cancelIncoming; Volatile makes a write seen at once by
     * other threads.
     */
    @Volatile var ringingCallId: String? = null
        private set

    private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannels(context: Context) {
        val incoming = NotificationChannel(INCOMING_CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
        incoming.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
        )
        val ongoing = NotificationChannel(ONGOING_CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW)
        manager(context).createNotificationChannels(listOf(incoming, ongoing))
    }

    /**
     * The !! throws if the package has no launcher activity. Intent equality ignores extras, so
     * with FLAG_UPDATE_CURRENT each caller needs its own requestCode (0 to 3 here), or one bundle
     * would overwrite another.
     */
    fun openApp(context: Context, requestCode: Int, action: Bundle? = null): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_ACTION, action)
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun showIncoming(context: Context, call: IncomingCall) {
        // The action name is the lowercased title, so "Answer" sends "answer"; request codes 1 and
        // 2 keep the two bundles apart.
        fun action(code: Int, title: String): Notification.Action {
            val a = Bundle().apply {
                putString("action", title.lowercase())
                putString("callId", call.callId)
                putString("callerName", call.callerName)
                putString("handle", call.handle)
                putString("deviceToken", call.deviceToken)
                putString("livekitUrl", call.livekitUrl)
                putString("token", call.token)
            }
            return Notification.Action.Builder(null, title, openApp(context, code, a)).build()
        }
        val open = openApp(context, 0)
        val n = Notification.Builder(context, INCOMING_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(call.callerName)
            .setContentText(call.handle)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(action(1, "Decline"))
            .addAction(action(2, "Answer"))
            .build()
        ringingCallId = call.callId
        manager(context).notify(INCOMING_ID, n)
        // A call that rang before this one loses its timer here, so only the newest call's timeout
        // can fire.
        main.removeCallbacksAndMessages(null)
        main.postDelayed({ cancelIncoming(context, call.callId) }, call.timeoutMs)
    }

    fun cancelIncoming(context: Context, callId: String?) {
        // A null id cancels whatever rings; an id cancels only a match, so with c1 ringing,
        // cancelIncoming(c2) does nothing.
        if (callId != null && callId != ringingCallId) return
        ringingCallId = null
        manager(context).cancel(INCOMING_ID)
    }

    fun actionOf(intent: Intent?): Bundle? = intent?.getBundleExtra(EXTRA_ACTION)

    fun clearAction(intent: Intent?) {
        intent?.removeExtra(EXTRA_ACTION)
    }

    fun isLocked(context: Context) = (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
}
