package osga.util.ProvaOral.ui.home

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import osga.util.ProvaOral.MainActivity
import osga.util.ProvaOral.R
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.idleUntil
import osga.util.ProvaOral.setConnection
import osga.util.ProvaOral.storeTrack

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = ByteArray(300000) { it.toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        // /full.mp3 announces its length; /chunked.mp3 does not, so its size can't match.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, if (exchange.requestURI.path == "/full.mp3") audio.size.toLong() else 0)
            exchange.responseBody.use { it.write(audio) }
        }
        server.start()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(PreferencesHelper.PREF_FEED_URL, "file:///no-feed.xml").commit()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun serverTrack(name: String, filePath: String? = null) =
        storeTrack("http://127.0.0.1:${server.address.port}/$name", filePath)

    /** Starts the app with its list shown and taps the first row's button. */
    private fun tapRowButton(): Pair<MainActivity, ListView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listViewPodcast)
        idleUntil { list.adapter.count == 1 }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.imageButtonRowDelete).performClick()
        return activity to list
    }

    private fun rowIcon(list: ListView) =
        shadowOf(list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.imageButtonRowDelete).drawable).createdFromResId

    private fun notificationText(id: Long) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification(id.toInt()).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun stored(track: TracksItem) = TracksItem().apply { localItemById(app, track.id) }

    @Test
    fun onWifiTheRowButtonDownloadsThePodcast() {
        setConnection(wifi = true)
        val track = serverTrack("full.mp3")

        val (activity, list) = tapRowButton()
        idleUntil { stored(track).download == R.drawable.ic_action_discard && rowIcon(list) == R.drawable.ic_action_discard }

        val file = File(PreferencesHelper(activity).galleryPath, "full.mp3")
        assertTrue(audio.contentEquals(file.readBytes()))
        assertEquals(file.path, stored(track).filePath)
        assertEquals("Descarga completa - Programa full.mp3", notificationText(track.id))
    }

    @Test
    fun theRowButtonOfADownloadedPodcastDeletesItAfterAsking() {
        val file = File(app.filesDir, "kept.mp3").apply { writeBytes(audio) }
        val track = serverTrack("kept.mp3", file.path)

        val (_, list) = tapRowButton()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Apagar podcast?", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }

        assertFalse(file.exists())
        assertNull(stored(track).filePath)
        assertEquals(R.drawable.ic_action_download, stored(track).download)
        assertEquals(R.drawable.ic_action_download, rowIcon(list))
    }

    @Test
    fun onMobileDataWithMobileDownloadsOffNothingIsDownloaded() {
        setConnection(wifi = false)
        val track = serverTrack("full.mp3")

        val (activity, list) = tapRowButton()

        assertEquals("Download por 3g desativado. Pode ativar em defini\u00e7\u00f5es.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        Thread.sleep(500)
        idleUntil { true }
        assertFalse(File(PreferencesHelper(activity).galleryPath, "full.mp3").exists())
        assertEquals(R.drawable.ic_action_download, stored(track).download)
        assertEquals(R.drawable.ic_action_download, rowIcon(list))
    }

    @Test
    fun aDownloadOfTheWrongSizeFailsAndLeavesNoFile() {
        setConnection(wifi = true)
        val track = serverTrack("chunked.mp3")

        val (activity, list) = tapRowButton()
        idleUntil { notificationText(track.id).startsWith("Falha") && rowIcon(list) == R.drawable.ic_action_download }

        assertEquals("Falha ao descarregar - Programa chunked.mp3", notificationText(track.id))
        assertFalse(File(PreferencesHelper(activity).galleryPath, "chunked.mp3").exists())
        assertNull(stored(track).filePath)
    }
}
