/*
 * Shows a player screen for one podcast track and drives playback in AudioPlayerService through a
 * media browser and controller. onCreate picks the track from Singleton and starts connecting the
 * browser. Once onConnected builds a controller, it is stored on the activity and a callback is
 * registered that keeps the play button icon and seek bar in step with playback state and
 * metadata. Button taps and seek bar drags travel the other way, as transport commands on that
 * same controller. Singleton's receivedMusictoPlay flag marks a track to start as soon as a
 * controller exists.
 */
package osga.util.ProvaOral.ui.player

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.util.Date

import osga.util.ProvaOral.R
import osga.util.ProvaOral.Singleton
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.helpers.Utilities
import osga.util.ProvaOral.services.AudioPlayerService

/**
 * Serves as its own click and seek bar listener, so onClick tells the buttons apart by view id.
 */
class PlayerFragment:  Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    internal lateinit var buttonPlay:ImageButton
    internal lateinit var buttonForward:ImageButton
    internal lateinit var buttonRewind:ImageButton
    internal lateinit var buttonShare:ImageButton
    internal lateinit var buttonReplay:ImageButton
    private var textViewTitle: TextView? = null
    private var textViewDate: TextView? = null
    private var textTimeEleapsed: TextView? = null
    private var textTimeTotal: TextView? = null
    private var seekBar: SeekBar? = null
    private var mMediaController: MediaControllerCompat? = null
    private var item: TracksItem? = null
    /**
     * True while the user drags the seek bar; onPlaybackStateChanged then leaves the bar's
     * progress alone, so playback updates don't pull the thumb away from the finger.
     */
    internal var isTouchingSeekBar: Boolean = false
    /**
     * Last progress reported by the seek bar, in the unit of the bar's max (the track duration);
     * it is sent as the seek target when the drag ends.
     */
    internal var newPosition:Long = 0
    private var mMediaBrowser: MediaBrowserCompat?=null

    /**
     * Returns the browser created in onCreate, or null before onCreate has run.
     */
    fun getmMediaBrowser(): MediaBrowserCompat? {
        return mMediaBrowser
    }

    private val mConnectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {

            // The session token is available only once connected, which is why the controller is
            // built here and not in onCreate.
            val token = mMediaBrowser!!.sessionToken

            // Cleared first so that after a RemoteException it is null rather than a controller
            // from an earlier connection.
            mMediaController = null
            try {
                    mMediaController = MediaControllerCompat(activity, token)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }

            // Storing the controller on the activity lets buildTransportControls, onResume and
            // onPause look it up through getMediaController.
            MediaControllerCompat.setMediaController(activity!!, mMediaController)

            buildTransportControls()
            // Sends the custom command "update_notification" to the session, where the service's
            // command callback receives it.
            mMediaController!!.sendCommand("update_notification", null,null)
            // A track chosen before the connection was made is started now.
            if(Singleton.getInstance().receivedMusictoPlay){
                mMediaController!!.transportControls
                    .playFromMediaId(""+item!!.id, null)
                Singleton.getInstance().receivedMusictoPlay=false
            }
        }

        override fun onConnectionSuspended() {
            // The Service has crashed

        }

        override fun onConnectionFailed() {
            // The Service has refused our connection

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no track stored in Singleton, a placeholder TracksItem with only a label and
        // description is used, so later item!! calls still have an object.
        if(Singleton.getInstance().tracksItem==null){
            item = TracksItem()
            item!!.labelName="SEM PODCAST SELECCIONADO!"
            item!!.description = "Seleccione up podcast."
        } else {
            item = Singleton.getInstance().tracksItem
        }
        // The browser is bound to AudioPlayerService; connect returns at once and the outcome
        // arrives later in mConnectionCallbacks.
        mMediaBrowser = MediaBrowserCompat(activity,ComponentName(activity!!, AudioPlayerService::class.java),mConnectionCallbacks, null)
        mMediaBrowser!!.connect()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.player_fragment, container, false)

        textViewTitle = root.findViewById(R.id.textViewTitle)
        textViewDate =  root.findViewById(R.id.textViewDate)
        textTimeEleapsed = root.findViewById(R.id.textTimeEleapsed)
        textTimeTotal = root.findViewById(R.id.textTimeTotal)
        seekBar = root.findViewById(R.id.seekBar)
        buttonPlay = root.findViewById(R.id.buttonPlay)
        buttonForward = root.findViewById(R.id.buttonForward)
        buttonRewind= root.findViewById(R.id.buttonRewind)
        buttonShare= root.findViewById(R.id.buttonShare)
        // buttonReplay is bound to view id buttonRelay, which is also the id that onClick matches
        // for it.
        buttonReplay= root.findViewById(R.id.buttonRelay)

        buttonPlay.setOnClickListener(this)
        buttonForward.setOnClickListener(this)
        buttonRewind.setOnClickListener(this)
        buttonShare.setOnClickListener(this)
        buttonReplay.setOnClickListener(this)

        seekBar!!.setOnSeekBarChangeListener(this)


        // Initializes the Mobile Ads SDK and loads one banner request into the layout's AdView on
        // each onCreateView call.
        MobileAds.initialize(context!!, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX")
        val adView = root.findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)




        // A track with no filePath has no local file, so the delete button is disabled and shows
        // the download icon instead.
        if (item!!.filePath==null) {
            buttonReplay.setEnabled(false)
            buttonReplay.setImageResource(R.drawable.ic_action_download)
        }

        return root
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonPlay -> {
                // Until the connection completes there is no controller, and the tap does nothing.
                val stateObj = mMediaController?.playbackState ?: return
                // PLAYING pauses and PAUSED resumes; any other state, such as NONE or STOPPED,
                // starts the current item with its id as the media id, so id 42 is sent as "42".
                val state = stateObj.state
                when (state) {
                    PlaybackStateCompat.STATE_PLAYING -> {
                        mMediaController!!.transportControls.pause()
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        mMediaController!!.transportControls.play()
                    }
                    else -> {
                        mMediaController!!.transportControls
                            .playFromMediaId(""+item!!.id, null)
                    }
                }
            }
            R.id.buttonForward -> {
                // Returns without action while no controller exists; fast-forward is sent only in
                // PLAYING.
                val stateObj = mMediaController?.playbackState ?: return
                val state = stateObj.state
                if (state == PlaybackStateCompat.STATE_PLAYING) {
                    mMediaController!!.transportControls.fastForward()
                }
            }
            R.id.buttonRewind -> {
                // Rewind, like fast-forward, is sent only while playing.
                if (mMediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                    mMediaController!!.transportControls.rewind()
                }
            }
            R.id.buttonShare -> {
                share()
            }
            R.id.buttonRelay -> {

                // Deleting is offered only when a local file exists. On the positive answer the
                // file is removed, the item's filePath and download icon are reset and saved with
                // updateItem, and the button returns to its disabled download look.
                if (item!!.filePath!=null) {

                    val builder = AlertDialog.Builder(activity)

                    builder.setMessage("Apagar podcast?")
                        .setPositiveButton("Sim") {
                            dialog, which ->
                            Utilities.deleteFile(item!!.filePath)
                            item!!.filePath = null
                            item!!.download = R.drawable.ic_action_download
                            item!!.updateItem(activity)

                            buttonReplay.setEnabled(false)
                            buttonReplay.setImageResource(R.drawable.ic_action_download)

                        }
                        .setNegativeButton("Não") {
                                // The negative answer just closes the dialog; setCancelable also
                                // lets a back press or an outside tap dismiss it.
                                dialog, which -> }

                    builder.setCancelable(true)
                    builder.show()
                }

            }
        }
    }

    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Updates arriving while the fragment isn't visible are dropped, so its views are not
            // touched.
            if(!isVisible) return
            // NONE, PAUSED and STOPPED all show the play icon; any other state, such as buffering,
            // leaves the icon as it was.
            when(state!!.state){
                PlaybackStateCompat.STATE_NONE->{
                    buttonPlay.setImageResource(R.drawable.ic_action_play)
                    buttonPlay.contentDescription = "tocar"
                }
                PlaybackStateCompat.STATE_PLAYING ->{
                    buttonPlay.setImageResource(R.drawable.ic_action_pause)
                    buttonPlay.contentDescription= "pausar"
                }
                PlaybackStateCompat.STATE_PAUSED ->{
                    buttonPlay.setImageResource(R.drawable.ic_action_play)
                    buttonPlay.contentDescription = "tocar"
                }
                PlaybackStateCompat.STATE_STOPPED ->{
                    buttonPlay.setImageResource(R.drawable.ic_action_play)
                    buttonPlay.contentDescription = "tocar"
                }
            }

            if(!isTouchingSeekBar)
                // PlaybackStateCompat positions are in milliseconds, the same unit as the duration
                // used for the seek bar's max.
                seekBar!!.progress = state.position.toInt()

        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)

            // Metadata is applied unless the fragment is hidden.
            if(isHidden) return
            updateViewWithMetadata(metadata)

        }
    }

    internal fun updateViewWithMetadata(metadata: MediaMetadataCompat?) {

        if (metadata != null) {

            // Metadata is shown only when it carries an artist key, even though only the title,
            // date and duration are read from it.
            if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ARTIST)) {
                textViewTitle!!.text = metadata.getString( MediaMetadataCompat.METADATA_KEY_TITLE)
                // The date is stored as a string of epoch milliseconds, parsed with toLong into a
                // Date and then formatted.
                textViewDate!!.text = Utilities.getFormattedDate(
                    Date(
                        metadata.getString(
                            MediaMetadataCompat.METADATA_KEY_DATE
                        ).toLong()
                    )
                )

                // The duration becomes the seek bar's max, so progress values and playback
                // positions share one unit.
                val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()

                seekBar!!.max = duration
                textTimeTotal!!.text = Utilities.formatTime(duration.toLong())
            }

        }

    }

    /**
     * Called from onConnected after the controller is set on the activity. It fetches the
     * controller back and paints the current metadata at once, because the callback reports only
     * later changes, then registers the callback.
     */
    fun buildTransportControls() {

        mMediaController = MediaControllerCompat.getMediaController(activity!!)
        updateViewWithMetadata(mMediaController!!.metadata)
        mMediaController!!.registerCallback(mMediaControllerCallback)

    }


    override fun onPause() {
        super.onPause()
        // Stops state and metadata updates while paused; the null check covers the time before the
        // first connection.
        if (MediaControllerCompat.getMediaController(activity!!) != null) {
            MediaControllerCompat.getMediaController(activity!!).unregisterCallback(mMediaControllerCallback)
        }
    }

    override fun onResume() {
        super.onResume()

        // Stays null until onConnected has set a controller on the activity.
        mMediaController = MediaControllerCompat.getMediaController(activity!!)

        // The flag is consumed once the pending track is started; with no controller yet,
        // onConnected starts it.
        if(Singleton.getInstance().receivedMusictoPlay){
            if(mMediaController!=null) {
                mMediaController!!.transportControls
                    .playFromMediaId(""+item!!.id, null)
                Singleton.getInstance().receivedMusictoPlay=false
            }
        }else {

            if (mMediaController != null) {
                updateViewWithMetadata(mMediaController!!.metadata)
                mMediaController!!.registerCallback(mMediaControllerCallback)
            }

        }
        // These item fields are written after the metadata update, so on resume the title shows
        // the item's description with its stored date and duration.
        if(item!=null){

            textViewTitle!!.text = item!!.description
            textViewDate!!.text = Utilities.getFormattedDate(item!!.date)
            seekBar!!.max = item!!.duration
            textTimeTotal!!.text = Utilities.formatTime(item!!.duration.toLong())

        }
    }

    /**
     * Disconnects the browser connected in onCreate, so the service binding is not leaked.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMediaBrowser!!.disconnect()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Called for user drags and for progress set from playback state, so the elapsed label
        // follows both.
        newPosition = progress.toLong()
        textTimeEleapsed!!.text = Utilities.formatTime(newPosition)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isTouchingSeekBar = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isTouchingSeekBar = false
        // The seek is sent once, on release, rather than on every progress step of the drag.
        mMediaController?.transportControls
            ?.seekTo(newPosition)
    }

    /**
     * Shares the item's uri as plain text, with its description in the subject, through the system
     * chooser.
     */
    fun share(){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Prova Oral - "+item!!.description)
        shareIntent.putExtra(Intent.EXTRA_TEXT, item!!.uri)
        startActivity(Intent.createChooser(shareIntent, "Partilhar"))

    }


}
