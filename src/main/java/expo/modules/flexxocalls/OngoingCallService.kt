/*
 * Runs as a foreground service that shows the ongoing-call notification while a call lasts. The
 * companion's start sends the caller name through an extra, and onStartCommand turns it into the
 * notification title.
 */
package expo.modules.flexxocalls

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// Keeps the app in the foreground while a call goes on.
class OngoingCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every start command rebuilds the notification and posts it again under the same id, so a
     * repeated start replaces the title.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notification.Builder(this, CallNotifications.ONGOING_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(intent?.getStringExtra(EXTRA_CALLER))
            .setContentText("Ongoing call")
            .setOngoing(true)
            .setContentIntent(CallNotifications.openApp(this, 3))
            .build()
        // A service begun with startForegroundService must call startForeground soon, or Android
        // stops the app.
        startForeground(NOTIFICATION_ID, n)
        // The service is not recreated if the system kills it.
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val EXTRA_CALLER = "callerName"

        fun start(context: Context, callerName: String, callId: String) {
            val intent = Intent(context, OngoingCallService::class.java)
                .putExtra(EXTRA_CALLER, callerName)
                .putExtra("callId", callId)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OngoingCallService::class.java))
        }
    }
}
