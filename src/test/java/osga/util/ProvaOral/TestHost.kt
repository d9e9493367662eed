package osga.util.ProvaOral

import android.content.ComponentName
import android.content.Intent
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Process
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import java.lang.reflect.Proxy
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import osga.util.ProvaOral.services.AudioPlayerService

/** Robolectric binds no service by itself: hand MediaBrowserCompat the service's binder as the system would. */
fun bindPlayerService(): AudioPlayerService {
    val app = RuntimeEnvironment.getApplication()
    // The action must be SERVICE_INTERFACE so onBind returns the media browser binder, as the
    // system's bind would.
    val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, AudioPlayerService::class.java)
    val service = Robolectric.buildService(AudioPlayerService::class.java, intent).create().get()
    // Done before the binder is handed out, so every controller later built from the session token
    // gets the routed binder.
    routeTransportControls(service)
    // From here on, any bindService to this component receives this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AudioPlayerService::class.java), service.onBind(intent))
    return service
}

/**
 * Uses getDeclaredField, so only fields declared on the owner's own class are found, not inherited
 * ones.
 */
fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

private fun setField(owner: Any, name: String, value: Any) =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

/**
 * Robolectric's media-session service drops every transport control. Stand in for the system's
 * routing: the session's controller binder (in its token, for the controllers still to come, and in
 * the service's own controller) forwards them to the session's callback stub.
 */
private fun routeTransportControls(service: AudioPlayerService) {
    // Unwraps the compat session to the framework MediaSession, whose private fields hold the
    // callback stub and the token's binder.
    val session = (field(service, "mMediaSession") as MediaSessionCompat).mediaSession as MediaSession
    val stub = field(session, "mCbStub")!!
    val original = field(session.sessionToken, "mBinder")
    // Only these calls are rerouted. Every other call still goes to the original binder, so
    // queries keep working.
    val routed = setOf("play", "pause", "playFromMediaId", "seekTo", "fastForward", "rewind", "sendCommand")
    val binder = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, method, args ->
        val arguments = args ?: emptyArray()
        if (method.name in routed) {
            // Example: "playFromMediaId" becomes "onPlayFromMediaId", and "sendCommand" becomes
            // "onCommand".
            val name = if (method.name == "sendCommand") "onCommand" else "on" + method.name.replaceFirstChar { it.uppercase() }
            // The stub takes the call's first argument, then the caller's pid and uid, then the
            // remaining arguments. Example: seekTo(a, 5000) becomes onSeekTo(a, pid, uid, 5000).
            stub.javaClass.methods.first { it.name == name }
                .invoke(stub, arguments[0], Process.myPid(), Process.myUid(), *arguments.drop(1).toTypedArray())
        } else {
            method.invoke(original, *arguments)
        }
    }
    // Controllers created from the token from now on read this field.
    setField(session.sessionToken, "mBinder", binder)
    val ownController = (field(service, "mMediaController") as MediaControllerCompat).mediaController as MediaController
    // The service's controller already exists, so its own binder is swapped as well.
    setField(ownController, "mSessionBinder", binder)
}

/** Runs the main looper until the app's background work makes the condition true. */
fun idleUntil(condition: () -> Boolean) {
    // Ten-second limit. When it is passed, check throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Idles before each test, so idleUntil { true } simply drains the main looper once.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives background threads time to post their results.
        Thread.sleep(20)
    }
}

/** Writes an RSS feed of the given items into the app's cache folder and returns its file: URL. */
fun writeFeed(name: String, vararg items: String): String {
    val file = java.io.File(RuntimeEnvironment.getApplication().cacheDir, name)
    file.writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>" +
        "<title>Prova Oral</title>" + items.joinToString("") + "</channel></rss>")
    // Returns a file: URI, which the feed readers take like any other URL.
    return file.toURI().toString()
}

fun feedItem(title: String, pubDate: String, duration: String, url: String, length: Long) =
    "<item><title>$title</title><pubDate>$pubDate</pubDate><itunes:duration>$duration</itunes:duration>" +
        "<enclosure url=\"$url\" length=\"$length\" type=\"audio/mpeg\"/></item>"

/** Sets what Utilities.checkConnection sees: Wi-Fi connected, or only mobile data. */
fun setConnection(wifi: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    val cm = shadowOf(app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
    // Arguments are state, type, subtype 0, available, and connected only when on.
    fun info(type: Int, on: Boolean) = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        if (on) android.net.NetworkInfo.DetailedState.CONNECTED else android.net.NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true, on)
    cm.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, info(android.net.ConnectivityManager.TYPE_WIFI, wifi))
    // Exactly one of Wi-Fi and mobile is connected at a time.
    cm.setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, info(android.net.ConnectivityManager.TYPE_MOBILE, !wifi))
}

/** A stored track of playlist 1, named after its file, whose audio the device's decoder (ShadowMediaPlayer) can play for a minute. */
fun storeTrack(uri: String, filePath: String? = null): osga.util.ProvaOral.bean.TracksItem {
    val app = RuntimeEnvironment.getApplication()
    val track = osga.util.ProvaOral.bean.TracksItem().apply {
        description = "Programa " + uri.substringAfterLast('/'); this.uri = uri; playlistId = 1; duration = 60000
        this.filePath = filePath
        download = if (filePath == null) R.drawable.ic_action_download else R.drawable.ic_action_discard
        addItem(app)
        // Reloaded by uri so the instance carries the row id given on insert. Callers use
        // track.id.
        localItemByField(app, "uri", uri)
    }
    // The shadow player plays only sources registered here. The key is filePath when set, else
    // uri, and MediaInfo gives a 60000 ms length with no preparation delay.
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
        org.robolectric.shadows.util.DataSource.toDataSource(filePath ?: uri),
        org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0))
    return track
}

/** A localhost HTTP server: `answer` replies to each request, and a request for a held path waits until its gate opens. */
class TestServer(answer: (com.sun.net.httpserver.HttpExchange) -> Unit) {
    private val gates = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CountDownLatch>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            gates[exchange.requestURI.path]?.await(10, java.util.concurrent.TimeUnit.SECONDS)
            answer(exchange)
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Holds the requests for path; the returned gate opens with countDown(). */
    fun hold(path: String) = java.util.concurrent.CountDownLatch(1).also { gates[path] = it }

    fun stop() = server.stop(0)
}
