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

/** Runs the main looper until the app's background work makes the condition true. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Writes an RSS feed of the given items into the app's cache folder and returns its file: URL. */
fun writeFeed(name: String, vararg items: String): String {
    val file = java.io.File(RuntimeEnvironment.getApplication().cacheDir, name)
    file.writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>" +
        "<title>Prova Oral</title>" + items.joinToString("") + "</channel></rss>")
    return file.toURI().toString()
}

fun feedItem(title: String, pubDate: String, duration: String, url: String, length: Long) =
    "<item><title>$title</title><pubDate>$pubDate</pubDate><itunes:duration>$duration</itunes:duration>" +
        "<enclosure url=\"$url\" length=\"$length\" type=\"audio/mpeg\"/></item>"

/** Sets what Utilities.checkConnection sees: Wi-Fi connected, or only mobile data. */
fun setConnection(wifi: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    val cm = shadowOf(app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
    fun info(type: Int, on: Boolean) = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        if (on) android.net.NetworkInfo.DetailedState.CONNECTED else android.net.NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true, on)
    cm.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, info(android.net.ConnectivityManager.TYPE_WIFI, wifi))
    cm.setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, info(android.net.ConnectivityManager.TYPE_MOBILE, !wifi))
}
