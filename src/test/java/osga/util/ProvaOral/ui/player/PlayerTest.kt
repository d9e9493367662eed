/*
 * Drives the player screen end to end under Robolectric. setUp clears the Singleton's current
 * track, sets the feed URL and binds AudioPlayerService; each test then stores a track, launches
 * MainActivity and taps its row. Assertions read the playback state through the activity's
 * MediaControllerCompat, read the position from the service's mMediaPlayer, and check
 * PlayerFragment's views. The state, view and fragment helpers work only once the activity field
 * has been assigned, either by tapRow or directly.
 */
package osga.util.ProvaOral.ui.player

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.preference.PreferenceManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.io.IOException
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import osga.util.ProvaOral.MainActivity
import osga.util.ProvaOral.R
import osga.util.ProvaOral.Singleton
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.bindPlayerService
import osga.util.ProvaOral.field
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.helpers.Utilities
import osga.util.ProvaOral.idleUntil
import osga.util.ProvaOral.services.AudioPlayerService
import osga.util.ProvaOral.storeTrack

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: AudioPlayerService
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Clears the process-wide current track so one test's choice does not carry over to the
        // next.
        Singleton.getInstance().tracksItem = null
        // tapRow waits for exactly one row, so this feed URL must add no rows beyond the test's
        // stored track.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(PreferencesHelper.PREF_FEED_URL, "file:///no-feed.xml").commit()
        service = bindPlayerService()
    }

    /** Starts the app and taps the podcast's row, as a user chooses a podcast. */
    private fun tapRow(track: TracksItem) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listViewPodcast)
        idleUntil { list.adapter.count == 1 }
        list.adapter.getView(0, null, list).performClick()
        // The controller is attached only once the player connects to the service. state() would
        // fail on null before then.
        idleUntil { MediaControllerCompat.getMediaController(activity) != null }
    }

    private fun state() = MediaControllerCompat.getMediaController(activity).playbackState.state
    /**
     * Reads the service's private player so that tests check the real position in milliseconds.
     */
    private fun player() = field(service, "mMediaPlayer") as MediaPlayer
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * The always-true idleUntil gives work queued by the click a turn before the next assertion.
     */
    private fun click(id: Int) { view<View>(id).performClick(); idleUntil { true } }
    /**
     * The cast fails whenever the navigation host is not showing the player screen.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment as PlayerFragment

    @Test
    fun tappingARowPlaysThePodcastAndPlayTogglesPause() {
        val track = storeTrack("http://127.0.0.1/a.mp3")
        tapRow(track)
        idleUntil { state() == PlaybackStateCompat.STATE_PLAYING }

        assertEquals(R.id.navigation_player, view<BottomNavigationView>(R.id.nav_view).selectedItemId)
        assertEquals("Programa a.mp3", view<TextView>(R.id.textViewTitle).text.toString())
        assertEquals(Utilities.getFormattedDate(track.date), view<TextView>(R.id.textViewDate).text.toString())
        assertEquals("1:00", view<TextView>(R.id.textTimeTotal).text.toString())
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1001)
        assertEquals(listOf("Rebobinar", "Pausa", "Avançar"), notification.actions.map { it.title.toString() })

        // Advancing the main looper three seconds lets playback move on. After pause and play, the
        // position is at least 3000 ms, not back at zero.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        click(R.id.buttonPlay)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        assertEquals("tocar", view<ImageButton>(R.id.buttonPlay).contentDescription)
        assertEquals(R.drawable.ic_action_play, shadowOf(view<ImageButton>(R.id.buttonPlay).drawable).createdFromResId)
        click(R.id.buttonPlay)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        assertEquals("pausar", view<ImageButton>(R.id.buttonPlay).contentDescription)
        // Resuming goes on from where it paused.
        assertTrue(player().currentPosition >= 3000)
        assertEquals(player().currentPosition, view<SeekBar>(R.id.seekBar).progress)

        // Leaving the player disconnects it from the service.
        val browser = fragment().getmMediaBrowser()!!
        view<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        idleUntil { true }
        assertFalse(browser.isConnected)
    }

    @Test
    fun theSeekBarAndTheForwardAndRewindButtonsMoveThePlayback() {
        tapRow(storeTrack("http://127.0.0.1/b.mp3"))
        idleUntil { state() == PlaybackStateCompat.STATE_PLAYING }
        val fragment = fragment()
        val seekBar = view<SeekBar>(R.id.seekBar)

        // These three calls act out a drag. The progress set between start and stop tracking,
        // 30000 ms, becomes the seek target.
        fragment.onStartTrackingTouch(seekBar)
        seekBar.progress = 30000
        fragment.onStopTrackingTouch(seekBar)
        idleUntil { true }
        assertEquals(30000, player().currentPosition)
        // Forward moves 10000 ms ahead, from 30000 to 40000, and rewind moves back by the same
        // step.
        click(R.id.buttonForward)
        assertEquals(40000, player().currentPosition)
        click(R.id.buttonRewind)
        assertEquals(30000, player().currentPosition)

        // After one second of looper time, the published position has passed 30000 by at most 1000
        // ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // A second on, the position published while playing moves the bar and the elapsed time.
        assertTrue(seekBar.progress in 30001..31000)
        assertEquals(Utilities.formatTime(seekBar.progress.toLong()), view<TextView>(R.id.textTimeEleapsed).text.toString())
    }

    @Test
    fun shareSendsTheDescriptionAndTheUri() {
        val track = storeTrack("http://127.0.0.1/c.mp3")
        tapRow(track)

        click(R.id.buttonShare)

        // The app starts a chooser, and the share intent travels inside it as EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Prova Oral - Programa c.mp3", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(track.uri, sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theReplayButtonDeletesADownloadedPodcastAfterAsking() {
        // A file in filesDir is given as the track's file path, so the delete has something to
        // remove.
        val file = File(app.filesDir, "d.mp3").apply { writeText("audio") }
        val track = storeTrack("http://127.0.0.1/d.mp3", file.path)
        tapRow(track)
        idleUntil { state() == PlaybackStateCompat.STATE_PLAYING }

        click(R.id.buttonRelay)
        assertEquals("Apagar podcast?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Confirming deletes the file, clears the stored path, restores the download icon and
        // disables the button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }

        assertFalse(file.exists())
        val stored = TracksItem().apply { localItemById(app, track.id) }
        assertNull(stored.filePath)
        assertEquals(R.drawable.ic_action_download, stored.download)
        assertFalse(view<ImageButton>(R.id.buttonRelay).isEnabled)
    }

    @Test
    fun aSourceThatCannotBeOpenedLeavesTheStateAsItWas() {
        val track = storeTrack("http://127.0.0.1/e.mp3")
        // The shadow player throws this IOException when this URI is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(track.uri), IOException("no such audio"))
        tapRow(track)
        idleUntil { true }

        assertEquals(PlaybackStateCompat.STATE_NONE, state())
    }

    @Test
    fun forwardAndRewindDoNothingWhilePaused() {
        tapRow(storeTrack("http://127.0.0.1/f.mp3"))
        idleUntil { state() == PlaybackStateCompat.STATE_PLAYING }
        click(R.id.buttonPlay)
        // The position is read after pausing, and forward and rewind must leave it unchanged.
        val position = player().currentPosition

        click(R.id.buttonForward)
        click(R.id.buttonRewind)

        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        assertEquals(position, player().currentPosition)
    }

    @Test
    fun beforeTheServiceConnectsThePlayerControlsDoNothing() {
        // Robolectric refuses bindings to AudioPlayerService, so the player never connects and no
        // controller is set.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, AudioPlayerService::class.java))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_player
        idleUntil { true }

        click(R.id.buttonPlay)
        click(R.id.buttonForward)
        click(R.id.buttonRewind)
        // The stop-tracking handler is called directly; like the buttons, it must not throw
        // without a connection.
        fragment().onStopTrackingTouch(view(R.id.seekBar))

        assertNull(MediaControllerCompat.getMediaController(activity))
    }
}
