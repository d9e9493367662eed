/*
 * Robolectric tests of AudioPlayerService's controls: notification actions sent through
 * onStartCommand, the service's own transport controls and commands, media buttons, the
 * becoming-noisy broadcast and audio focus changes. Each test starts from a one-minute track
 * playing 20 seconds in. Each test reads the session state, the player and the notification from
 * the service's private fields.
 */
package osga.util.ProvaOral.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import osga.util.ProvaOral.bindPlayerService
import osga.util.ProvaOral.field
import osga.util.ProvaOral.idleUntil
import osga.util.ProvaOral.storeTrack

@RunWith(RobolectricTestRunner::class)
class ServiceControlsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private lateinit var service: AudioPlayerService
    private lateinit var trackId: String

    private fun state() = (field(service, "mMediaSession") as MediaSessionCompat).controller.playbackState.state
    private fun player() = field(service, "mMediaPlayer") as MediaPlayer
    private fun ownController() = field(service, "mMediaController") as MediaControllerCompat
    /**
     * Notification 1001 is the player's; its second action is the play/pause button, titled Tocar
     * when paused and Pausa when playing.
     */
    private fun playPauseTitle() = notifications.getNotification(1001).actions[1].title.toString()

    /**
     * Delivers the same intent a notification action would, then runs the main looper once so
     * posted work finishes before the checks.
     */
    private fun command(action: String) {
        service.onStartCommand(Intent(app, AudioPlayerService::class.java).setAction(action), 0, 1)
        idleUntil { true }
    }

    /**
     * Binds the service first so its session exists, stores a 60-second track, starts it through
     * the service's own controller, waits for STATE_PLAYING, then advances the clock 20 s so the
     * player sits at 20000 ms.
     */
    @Before
    fun startPlaying() {
        service = bindPlayerService()
        trackId = "" + storeTrack("http://127.0.0.1/s.mp3").id
        ownController().transportControls.playFromMediaId(trackId, null)
        idleUntil { state() == PlaybackStateCompat.STATE_PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    }

    @Test
    fun notificationActionsDriveThePlaybackUntilTheTrackEnds() {
        command(AudioPlayerService.ACTION_PAUSE)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        assertEquals("Tocar", playPauseTitle())
        command(AudioPlayerService.ACTION_PLAY)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        assertEquals("Pausa", playPauseTitle())
        // From 20000 ms, fast forward lands on 30000 and rewind goes back to 20000: a 10-second
        // step each way.
        command(AudioPlayerService.ACTION_FAST_FORWARD)
        assertEquals(30000, player().currentPosition)
        command(AudioPlayerService.ACTION_REWIND)
        assertEquals(20000, player().currentPosition)

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // The notification was cancelled just before; the update_notification command posts it
        // again, still showing Pausa while playing.
        ownController().sendCommand("update_notification", null, null)
        idleUntil { true }
        assertEquals("Pausa", playPauseTitle())

        // From 20000 ms, 41 s passes the 60000 ms end of the track, so the state becomes
        // STATE_NONE and the notification is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        assertEquals(PlaybackStateCompat.STATE_NONE, state())
        assertNull(notifications.getNotification(1001))

        // A focus loss with no track loaded leaves the idle player as it is, as a device's would
        // be left, so the track plays again.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        ownController().transportControls.playFromMediaId(trackId, null)
        idleUntil { state() == PlaybackStateCompat.STATE_PLAYING }
    }

    @Test
    fun mediaButtonsHeadphonesAndAudioFocusPause() {
        // The callback is read from its field so a media button can be delivered directly; each
        // KEYCODE_HEADSETHOOK press toggles playback, pausing first and then resuming.
        val callback = field(service, "mMediaSessionCallback") as MediaSessionCompat.Callback
        val press = Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        callback.onMediaButtonEvent(press)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        callback.onMediaButtonEvent(press)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())

        // The becoming-noisy broadcast, which the platform sends when audio output changes (for
        // example, headphones unplugged), pauses playback once its receiver runs on the main
        // looper.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idleUntil { true }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())

        command(AudioPlayerService.ACTION_PLAY)
        // A transient focus loss and a permanent one both stop the player and set STATE_PAUSED;
        // the play action afterwards resumes.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player().isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        command(AudioPlayerService.ACTION_PLAY)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(player().isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        command(AudioPlayerService.ACTION_PLAY)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
    }
}
