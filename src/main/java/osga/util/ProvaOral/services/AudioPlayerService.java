/*
 * Plays one audio track at a time for the app and exposes it to the system through a media
 * session, a media-style notification and audio-focus handling. A track starts when a client calls
 * playFromMediaId; the session callback loads the track, prepares the MediaPlayer and publishes
 * the state. Notification buttons, media buttons, focus changes and headphone unplugging all end
 * up in the same session callback or in matching code. mPlaybackState is the one shared state that
 * every path reads to decide what is allowed and writes after acting, and a Handler republishes
 * the position every second while playing. onCreate must run first, since it builds the session,
 * player and controller that every other method uses.
 */
package osga.util.ProvaOral.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.util.List;

import osga.util.ProvaOral.MainActivity;
import osga.util.ProvaOral.R;
import osga.util.ProvaOral.bean.TracksItem;

public class AudioPlayerService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener{

    public static final String PARAM_TRACK_URI = "uri";

    /**
     * Set only by onPlayFromMediaId; updateNotification reads its label, so a notification can
     * only be built after a track has been requested.
     */
    private TracksItem tracksItem;

    //Usado no controle da media session
    private static final int PLAYER_NOTIFICATION = 1001;
    public static final String SESSION_TAG = "AudioPlayerService";
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_FAST_FORWARD = "fastForward";
    public static final String ACTION_REWIND = "rewind";
    public static final String ACTION_PAUSE = "pause";
    /**
     * Created in onCreate and released in onDestroy or onTaskRemoved; after release it cannot be
     * used again.
     */
    private MediaSessionCompat mMediaSession;
    /**
     * Every callback compares this value before touching the player, so it must be replaced and
     * pushed to the session after each player change. Each rebuilt state carries only state,
     * position and speed 1.
     */
    private PlaybackStateCompat mPlaybackState; //atualizado
    private AudioManager mAudioManager; // Usado na intercessão do audiofocus
    private MediaPlayer mMediaPlayer;
    /**
     * A controller on this service's own session, so intents from notification buttons reach
     * mMediaSessionCallback through the same transport controls an outside client would use.
     */
    private MediaControllerCompat mMediaController;
    Bitmap largeIconNotification;
    private final Handler handler = new Handler();

    /**
     * Re-posts itself every 1000 ms whatever the state and only publishes while PLAYING, so a
     * paused track keeps the loop alive but sends nothing. If reading the position throws,
     * position 0 is published.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
                int position = 0;
                try {
                    position = mMediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPlaybackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, position, 1)
                        .build();
                mMediaSession.setPlaybackState(mPlaybackState);
            }
            handler.postDelayed(this, 1000); // 1 seconds
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

    }

    /**
     * Clears the update loop and returns to NONE with a reset player, so the next
     * onPlayFromMediaId takes the NONE branch, which sets a data source without resetting first.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(sendUpdatesToUI);
        mPlaybackState = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
            .build();
        mMediaSession.setPlaybackState(mPlaybackState);
        mMediaPlayer.reset();
        removeNotification();
    }

    /**
     * Starts from position 0 and removes any queued update before posting, so at most one
     * sendUpdatesToUI loop runs even if this is called more than once.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMediaPlayer.start();
        mPlaybackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                .build();
        mMediaSession.setPlaybackState(mPlaybackState);
        updateNotification();
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 segundo
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Decoded once here so each notification rebuild reuses the same bitmap.
        largeIconNotification = BitmapFactory.decodeResource(getResources(), R.drawable.prova_oral_512);
        //Serviço de mídia para toda a parte de notificação, retorno de audiofocus, etc

        // Estado inicial da reprodução
        mPlaybackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
                .build();

        // The token must be set before clients connect, because the browser service hands it to
        // them on connection.
        mMediaSession = new MediaSessionCompat(this, SESSION_TAG);
        setSessionToken(mMediaSession.getSessionToken());
        mMediaSession.setCallback(mMediaSessionCallback);
        mMediaSession.setActive(true);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setPlaybackState(mPlaybackState);
        mMediaSession.setMediaButtonReceiver(null);

        //Evento do audio manager
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Request audio focus for playback, this registers the service as focus listener
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);

        //MediaController
        try {
            // If this throws, mMediaController stays null and onStartCommand cannot forward
            // notification actions.
            mMediaController = new MediaControllerCompat(this, mMediaSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        //Listener que verifica a saida do fone
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered for the service's lifetime; onDestroy and onTaskRemoved unregister it.
        registerReceiver(mNoisyReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents delivered to the service are handed to the session first; the
        // action switch below then handles the custom strings used by the notification buttons.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    // Each notification action goes through the transport controls, so it meets
                    // the same state checks as any other client; for example, ACTION_PLAY does
                    // nothing unless the state is PAUSED.
                    mMediaController.getTransportControls().play();
                    break;
                case ACTION_FAST_FORWARD:
                    mMediaController.getTransportControls().fastForward();
                    break;
                case ACTION_REWIND:
                    mMediaController.getTransportControls().rewind();
                    break;
                case ACTION_PAUSE:
                    mMediaController.getTransportControls().pause();
                    break;
                default:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            // Lets a client ask for a notification refresh; the command is ignored unless a track
            // is playing.
            if(command.equals("update_notification")){
                if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
                    updateNotification();
                }
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Acts only on key down, so one press toggles once; key up and other intents fall
            // through to the default handling.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke != null) {
                    final int action = ke.getAction();

                    if(action == KeyEvent.ACTION_DOWN){
                        // Playing pauses and paused resumes, each time keeping the player's
                        // position, for example PAUSED at 42000 ms. In NONE or CONNECTING the
                        // press is consumed and nothing changes.
                        switch (mPlaybackState.getState()) {
                            case PlaybackStateCompat.STATE_PLAYING:
                                mMediaPlayer.pause();
                                mPlaybackState = new PlaybackStateCompat.Builder()
                                        .setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 1)
                                        .build();
                                mMediaSession.setPlaybackState(mPlaybackState);
                                updateNotification();
                                break;
                            case PlaybackStateCompat.STATE_PAUSED:
                                mMediaPlayer.start();
                                mPlaybackState = new PlaybackStateCompat.Builder()
                                        .setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), 1)
                                        .build();
                                mMediaSession.setPlaybackState(mPlaybackState);
                                updateNotification();
                                break;
                            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                                // Jumps 10000 ms, so 25000 becomes 35000.
                                mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition()+10000);
                                //Seek FF
                                break;
                            case PlaybackStateCompat.STATE_REWINDING:
                                mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition()-10000);
                                //Seek REW
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                    else if(action == KeyEvent.ACTION_UP){
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            tracksItem = new TracksItem();
            tracksItem.localItemById(getApplicationContext(), Long.parseLong(mediaId));
            String mediaFileUri = tracksItem.getUri();
            String path = tracksItem.getFilePath();
            Uri uri = null;
            // A local file path is used when present, and the item's URI string only when there is
            // no path.
            if(path == null){
                uri = Uri.parse(mediaFileUri);
            }else{
                uri = Uri.parse(path);
            }
            try{
                // From NONE the player is still idle and can take a source directly. From PAUSED
                // or PLAYING it is reset first. In CONNECTING the request is ignored.
                switch (mPlaybackState.getState()) {
                    case PlaybackStateCompat.STATE_NONE:
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setDataSource(uri.toString());
                        // prepare blocks until the source is ready. An unreadable source throws
                        // IOException, which is logged, the player is reset and the state stays
                        // unchanged.
                        mMediaPlayer.prepare();
                        // CONNECTING is set only after prepare returns and is replaced by PLAYING
                        // in onPrepared; while it holds, onPlay, onPause and seeking do nothing.
                        mPlaybackState = new PlaybackStateCompat.Builder()
                                .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1)
                                .build();
                        mMediaSession.setPlaybackState(mPlaybackState);
                        // Metadata is published together with the new state so clients see the new
                        // track at the same time.
                        mMediaSession.setMetadata(TracksItem.mediaMetadataFromItem(tracksItem));
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_PLAYING:
                        // Without this reset, setDataSource on a started or paused player would
                        // throw IllegalStateException, which is not the IOException caught below.
                        mMediaPlayer.reset();
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setDataSource(uri.toString());
                        mMediaPlayer.prepare();
                        mPlaybackState = new PlaybackStateCompat.Builder()
                                .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1)
                                .build();
                        mMediaSession.setPlaybackState(mPlaybackState);
                        mMediaSession.setMetadata(TracksItem.mediaMetadataFromItem(tracksItem));
                        break;
                    default:
                        break;
                }
            }catch (IOException ex){
                Log.e(SESSION_TAG, "Playback Erro:" + ex.toString());
                // Back to idle, so the next request can set a data source again.
                mMediaPlayer.reset();
            }
        }

        @Override
        public void onPlay() {
            // Resuming is allowed only from PAUSED, and goes on from the player's position.
            if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PAUSED){
                mMediaPlayer.start();
                mPlaybackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), 1)
                        .build();
                mMediaSession.setPlaybackState(mPlaybackState);
                updateNotification();
            }
        }

        @Override
        public void onPause() {
            // Pausing is only allowed from PLAYING; the paused position is recorded so onPlay can
            // resume from there.
            if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
                mMediaPlayer.pause();
                mPlaybackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 1)
                        .build();
                mMediaSession.setPlaybackState(mPlaybackState);
                updateNotification();
            }
        }

        @Override
        public void onRewind() {
            // Rewinds 10000 ms only while playing, for example 25000 becomes 15000; the new
            // position reaches the session with the next one-second update.
            if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
                //Seek REW
                mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition()-10000);
            }
        }

        @Override
        public void onFastForward() {
            // Skips 10000 ms ahead only while playing; paused tracks are not moved.
            if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
                //Seek FF
                mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition()+10000);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
                // The requested millisecond position is narrowed to int for MediaPlayer.seekTo;
                // seeks while paused are ignored.
                mMediaPlayer.seekTo((int)pos);
            }
        }
    };

    @Override
    public void onDestroy() {
        Log.d(AudioPlayerService.class.getCanonicalName(), "onDestroy:");
        // The whole teardown sits in one try, so an exception stops the remaining steps, but
        // super.onDestroy still runs after the log line.
        try{
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(this);
            if(mNoisyReceiver != null){
                unregisterReceiver(mNoisyReceiver);
            }
            handler.removeCallbacks(sendUpdatesToUI);
            mPlaybackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
                    .build();
            // Clients get NONE before the session is released, so they do not keep showing a
            // playing state.
            mMediaSession.setPlaybackState(mPlaybackState);
            mMediaSession.release(); //n pode usar novamente o mesmo objeto de sessão
            removeNotification();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }catch (Exception ex){
            Log.d(AudioPlayerService.class.getCanonicalName(), ex.toString());
        }
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(AudioPlayerService.class.getCanonicalName(), "onTaskRemoved:");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
        unregisterReceiver(mNoisyReceiver);
        handler.removeCallbacks(sendUpdatesToUI);
        mPlaybackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
                .build();
        mMediaSession.setPlaybackState(mPlaybackState);
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaSession.release(); //n pode usar novamente o mesmo objeto de sessão
        removeNotification();
        stopSelf();
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName,
                                                           int clientUid,
                                                           Bundle rootHints) {
        Log.d(AudioPlayerService.class.getCanonicalName(), "OnGetRoot: clientPackageName=" + clientPackageName +
                "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
        // Returning a non-null root is what lets any client connect and get the session token; no
        // extras are sent.
        return new MediaBrowserServiceCompat.BrowserRoot("", null);
    }

    @Override
    public void onLoadChildren(final String parentId,
                               final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(AudioPlayerService.class.getCanonicalName(), "onLoadChildren: parentId=" + parentId);
        // Browsing not supported
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession.getSessionToken();
    }

    /**
     * Compact indices follow the order the actions are added in updateNotification: rewind 0,
     * play/pause 1, fast forward 2, so the collapsed view shows play/pause and fast forward.
     */
    private androidx.media.app.NotificationCompat.MediaStyle getMediaStyle() {
        return new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowActionsInCompactView(1,2);
    }

    /*
     * Cria uma ação da notificação que envia intentAction para este serviço
     * */
    private NotificationCompat.Action createAction(int icon, String contentDesc, String intentAction) {
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        return new NotificationCompat.Action.Builder(
                icon,contentDesc, pendingIntent).build();
    }

    /**
     * The middle button follows the current state: PLAYING shows pause, anything else shows play.
     * Callers therefore update mPlaybackState before calling this.
     */
    private void updateNotification(){
        NotificationCompat.Action playPauseAction;
        if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            playPauseAction = createAction(R.drawable.ic_action_pause, "Pausa", ACTION_PAUSE);
        }
        else {
            playPauseAction = createAction(R.drawable.ic_action_play, "Tocar", ACTION_PLAY);
        }

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), PLAYER_NOTIFICATION, resultIntent, 0);
        // The same channel id is deleted in removeNotification, so it has to be created again
        // before each notify.
        String channelId = "par_player";
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentTitle("passo a rezar")
                .setContentText(tracksItem.getLabelName())
                .setOngoing(false)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_action_play)
                .setLargeIcon(largeIconNotification)
                .setAutoCancel(true)
                .addAction(createAction(R.drawable.ic_action_rewind, "Rebobinar", ACTION_REWIND))
                .addAction(playPauseAction)
                .addAction(createAction(R.drawable.ic_action_fast_forward, "Avançar", ACTION_FAST_FORWARD))
                .setStyle(getMediaStyle())
                .setContentIntent(resultPendingIntent)
                .build();
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so doing this on every
            // refresh is harmless and restores the channel after removeNotification deletes it.
            NotificationChannel channel = new NotificationChannel(channelId, "passo a rezar", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // A fixed id makes each call replace the one notification instead of adding another.
        notificationManager.notify(PLAYER_NOTIFICATION, notification);
    }

    /**
     * Called on completion and teardown; the channel is deleted as well on API 26+, so
     * updateNotification recreates it the next time.
     */
    private void removeNotification(){
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PLAYER_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "par_player";
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Focus gain restores full volume, undoing the 0.3 level set when another app ducked
            // playback.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time:
                // pause playback through the session, so its state and play button follow
                if (mMediaPlayer.isPlaying()) mMediaSessionCallback.onPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume; the session's pause does nothing unless playing
                mMediaSessionCallback.onPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null) mMediaPlayer.setVolume(0.3f, 0.3f);
                break;
        }
    }

    /**
     * Receives ACTION_AUDIO_BECOMING_NOISY, sent when output moves away from headphones, and
     * pauses directly in the same way onPause does, so playback does not move to the speaker.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Gated on isPlaying rather than mPlaybackState, so a player that is already
                // stopped is left alone.
                mMediaPlayer.pause();
                mPlaybackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 1)
                        .build();
                mMediaSession.setPlaybackState(mPlaybackState);
                updateNotification();
            }
        }
    };
}
