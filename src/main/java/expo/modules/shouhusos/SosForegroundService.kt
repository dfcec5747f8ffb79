/*
 * Keeps an ongoing, low-importance notification so the app holds a foreground service while the
 * SOS guard is on. start uses startForegroundService from Android O on and startService before
 * that. The service then calls startForeground in onStartCommand, and START_STICKY asks the system
 * to restart it after the process is killed. buildNotification is shared: SosEscalationService
 * builds its own notification through it, with its own channel.
 */
package expo.modules.shouhusos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * SOS 前台守护服务：常驻低优先级通知，让进程在后台保活，求助随时可用。
 */
class SosForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification(this, CHANNEL, "求助守护", getString(R.string.shouhu_sos_fg_title), getString(R.string.shouhu_sos_fg_text)))
        return START_STICKY
    }

    companion object {
        const val CHANNEL = "shouhu_sos_guard"
        const val NOTIFICATION_ID = 339972

        fun start(ctx: Context) {
            val intent = Intent(ctx, SosForegroundService::class.java)
            // From O on, a service started this way must call startForeground soon after, which
            // onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SosForegroundService::class.java))
        }

        /** 低重要度常驻通知，点击回到应用（与其他前台服务一致）。 */
        fun buildNotification(service: Service, channel: String, channelName: String, title: String, text: String): Notification {
            val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every build; creating a channel that already exists is allowed, so
                // no check is made first.
                nm.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW))
            }
            val launch = service.packageManager.getLaunchIntentForPackage(service.packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares
            // one PendingIntent to the launch activity. FLAG_IMMUTABLE is required for
            // PendingIntents when targeting Android 12 or later.
            val pi = PendingIntent.getActivity(
                service, 0, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(service, channel)
            } else {
                // Before O the builder takes no channel.
                @Suppress("DEPRECATION") Notification.Builder(service)
            })
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(service.applicationInfo.icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .build()
        }
    }
}
