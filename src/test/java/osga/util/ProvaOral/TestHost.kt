package osga.util.ProvaOral

import android.content.ComponentName
import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import osga.util.ProvaOral.services.AudioPlayerService

/** Robolectric binds no service by itself: hand MediaBrowserCompat the service's binder as the system would. */
fun bindPlayerService(): AudioPlayerService {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, AudioPlayerService::class.java)
    val service = Robolectric.buildService(AudioPlayerService::class.java, intent).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AudioPlayerService::class.java), service.onBind(intent))
    return service
}
