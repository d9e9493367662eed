/*
 * Shows download progress and status messages as notifications, one per id chosen by the caller.
 * Each instance reuses one builder, so text and progress set by one call carry into the next.
 * postMessage clears the progress bar. The expected order is startProgress, then progressUpdate
 * calls, then postMessage.
 */
package osga.util.ProvaOral.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import osga.util.ProvaOral.MainActivity
import osga.util.ProvaOral.R

class NotificationCenter {

    internal var mBuilder: NotificationCompat.Builder
    private val mNotificationManager: NotificationManager
    internal var context: Context


    constructor(context: Context) {
        this.context = context
        val notificationIntent = Intent(this.context, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this tap intent be sent only once; CLEAR_TOP closes activities above
        // an existing MainActivity.
        val intent = PendingIntent.getActivity(this.context, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT)

        mBuilder = NotificationCompat.Builder(this.context, "notification_par")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("prova oral")
                .setContentText("descarregar programa...")
                .setAutoCancel(true)
                .setContentIntent(intent)

        mNotificationManager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; the id matches the builder's, and low importance
        // keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("notification_par", "prova oral", NotificationManager.IMPORTANCE_LOW)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

    }

    private fun sendNotification(msg: String, notificationId: Int) {
        mNotificationManager.notify(notificationId, mBuilder.build())
    }

    fun startProgress(notificationId: Int) {

        mNotificationManager.notify(notificationId, mBuilder.build())
    }

    fun progressUpdate(progress: Int, notificationId: Int) {

        // Max 100 with a determinate bar, so progress is a percent; DownloadFile sends it in 5%
        // steps.
        mBuilder.setProgress(100, progress, false)
        mNotificationManager.notify(notificationId, mBuilder.build())
    }

    fun postMessage(message: String, notificationId: Int) {
        // Cancelling first posts the message as a new notification instead of updating the
        // progress one in place.
        mNotificationManager.cancel(notificationId)
        mBuilder.setContentText(message).setProgress(0,0,false)
        mNotificationManager.notify(notificationId, mBuilder.build())
    }

    companion object {

        private var notificationCenter: NotificationCenter? = null

        /**
         * Later calls return the same instance, built with the first context passed.
         */
        fun getInstance(context: Context): NotificationCenter? {
            if (notificationCenter == null) {
                notificationCenter = NotificationCenter(context)
            }
            return notificationCenter
        }
    }

}
