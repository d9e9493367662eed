/*
 * Robolectric tests of the podcast list's row button. They cover downloading over Wi-Fi with or
 * without an announced length, deleting a downloaded file after a confirmation, refusing mobile
 * data when it is off, failed and missing downloads, and a feed refresh during a download. A local
 * TestServer serves the audio and the feed, with held paths to order its replies against the app.
 * Results are read from the saved file, the stored track, the row icon and the notification whose
 * id is the track's id.
 */
package osga.util.ProvaOral.ui.home

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import java.io.File
import java.net.URI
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
import osga.util.ProvaOral.TestServer
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.feedItem
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.idleUntil
import osga.util.ProvaOral.setConnection
import osga.util.ProvaOral.storeTrack
import osga.util.ProvaOral.writeFeed

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 300000 bytes counting up and wrapping, so the saved file is compared byte for byte.
     */
    private val audio = ByteArray(300000) { it.toByte() }
    /**
     * Served for /feed.xml; it stays empty unless a test sets it.
     */
    private var feed = ByteArray(0)
    // /full.mp3 announces its length, other files don't; a /lost file breaks off halfway, and a
    // /gone one is not there.
    private val server = TestServer { exchange ->
        val path = exchange.requestURI.path
        val lost = path.startsWith("/lost")
        val body = if (path == "/feed.xml") feed else audio
        // For HttpServer, a length of 0 sends the body chunked without announcing a size; /lost
        // announces the full size but writes only half, so its stream ends early.
        exchange.sendResponseHeaders(if (path.startsWith("/gone")) 404 else 200, if (path == "/full.mp3" || lost) body.size.toLong() else 0)
        exchange.responseBody.use { it.write(body, 0, if (lost) body.size / 2 else body.size) }
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Points the feed at a file that isn't there, so the list holds only the track each test
        // stores, the single row tapRowButton waits for.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(PreferencesHelper.PREF_FEED_URL, "file:///no-feed.xml").commit()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A stored track whose uri is on the test server; a filePath marks it as already downloaded.
     */
    private fun serverTrack(name: String, filePath: String? = null) = storeTrack(server.url("/$name"), filePath)

    /** Starts the app with its list shown and taps the first row's button. */
    private fun tapRowButton(activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): Pair<MainActivity, ListView> {
        val list = activity.findViewById<ListView>(R.id.listViewPodcast)
        idleUntil { list.adapter.count == 1 }
        // getView builds a fresh row for position 0, and the click goes to the handler the adapter
        // set on that row's button.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.imageButtonRowDelete).performClick()
        return activity to list
    }

    /**
     * createdFromResId is the drawable resource the row icon was made from, compared with the ids
     * stored in download.
     */
    private fun rowIcon(list: ListView) =
        shadowOf(list.adapter.getView(0, null, list).findViewById<ImageButton>(R.id.imageButtonRowDelete).drawable).createdFromResId

    /**
     * The download's notification id is the track's id.
     */
    private fun notificationText(id: Long) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification(id.toInt()).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Reads the row again from the database instead of using the in-memory track.
     */
    private fun stored(track: TracksItem) = TracksItem().apply { localItemById(app, track.id) }

    @Test
    fun onWifiTheRowButtonDownloadsThePodcast() {
        setConnection(wifi = true)
        val track = serverTrack("full.mp3")

        val (activity, list) = tapRowButton()
        idleUntil { notificationText(track.id).startsWith("Descarga") }

        val file = File(PreferencesHelper(activity).galleryPath, "full.mp3")
        // The file lands in the stored download folder under the file name from the URI, with the
        // server's bytes unchanged.
        assertTrue(audio.contentEquals(file.readBytes()))
        assertEquals(file.path, stored(track).filePath)
        assertEquals(R.drawable.ic_action_discard, stored(track).download)
        assertEquals(R.drawable.ic_action_discard, rowIcon(list))
        assertEquals("Descarga completa - Programa full.mp3", notificationText(track.id))
    }

    @Test
    fun aDownloadWithoutAnnouncedLengthIsCompleteWhenItsStreamEnds() {
        setConnection(wifi = true)
        val track = serverTrack("chunked.mp3")

        val (activity, list) = tapRowButton()
        idleUntil { notificationText(track.id).startsWith("Descarga") }

        assertTrue(audio.contentEquals(File(PreferencesHelper(activity).galleryPath, "chunked.mp3").readBytes()))
        assertEquals(R.drawable.ic_action_discard, rowIcon(list))
    }

    @Test
    fun theRowButtonOfADownloadedPodcastDeletesItAfterAsking() {
        // A file on disk and a matching filePath make the row button ask before deleting, instead
        // of downloading.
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
        // Gives any download thread time to write before the file is checked, so the absence of
        // the file shows that no download ran.
        Thread.sleep(500)
        idleUntil { true }
        assertFalse(File(PreferencesHelper(activity).galleryPath, "full.mp3").exists())
        assertEquals(R.drawable.ic_action_download, stored(track).download)
        assertEquals(R.drawable.ic_action_download, rowIcon(list))
    }

    @Test
    fun aBrokenDownloadFailsAndLeavesNoFile() {
        setConnection(wifi = true)
        val track = serverTrack("lost.mp3")

        val (activity, list) = tapRowButton()
        // Only half of the announced bytes arrive, so the download fails, no partial file is left
        // and filePath stays null.
        idleUntil { notificationText(track.id).startsWith("Falha") }

        assertEquals("Falha ao descarregar - Programa lost.mp3", notificationText(track.id))
        assertEquals(R.drawable.ic_action_download, rowIcon(list))
        assertFalse(File(PreferencesHelper(activity).galleryPath, "lost.mp3").exists())
        assertNull(stored(track).filePath)
    }

    @Test
    fun aMissingFileFailsAndIsPostedEvenAfterTheAppClosed() {
        setConnection(wifi = true)
        val track = serverTrack("gone.mp3")
        // The gate holds the 404 reply until the activity is destroyed, so the failure is reported
        // after the app has closed.
        val gate = server.hold("/gone.mp3")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        tapRowButton(controller.get())
        controller.pause().stop().destroy()
        gate.countDown()
        idleUntil { notificationText(track.id).startsWith("Falha") }

        assertEquals("Falha ao descarregar - Programa gone.mp3", notificationText(track.id))
    }

    @Test
    fun aFeedRefreshDuringADownloadLeavesTheOtherRowsAlone() {
        setConnection(wifi = true)
        feed = File(URI(writeFeed("feed.xml", feedItem("Novo", "Sat, 01 Jan 2050 00:00:00 +0000", "10:00", server.url("/new.mp3"), 1)))).readBytes()
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(PreferencesHelper.PREF_FEED_URL, server.url("/feed.xml")).commit()
        // Both requests are held: the feed reply is released first, and the refresh adds a row
        // while later.mp3 is still waiting.
        val feedGate = server.hold("/feed.xml")
        val downloadGate = server.hold("/later.mp3")
        val track = serverTrack("later.mp3")

        val (_, list) = tapRowButton()
        feedGate.countDown()
        idleUntil { list.adapter.count == 2 }
        downloadGate.countDown()
        idleUntil { notificationText(track.id).startsWith("Descarga") }

        // The new feed item sorts first, and its row keeps the download icon while the other row's
        // download finishes.
        assertEquals("Novo", (list.adapter.getItem(0) as TracksItem).description)
        assertEquals(R.drawable.ic_action_download, rowIcon(list))
    }
}
