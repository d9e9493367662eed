/*
 * Lists podcast tracks from a view model and lets the user play, download or delete each one.
 * onActivityCreated builds the adapter, then observes the view model; each emitted list goes into
 * tracksItems.all, and the list view is refreshed. The inner adapter reads that shared list for
 * every row and handles every tap. Tapping a row pauses the player service, hands the track over
 * through the Singleton and navigates to the player. Tapping the row button deletes a downloaded
 * file after confirmation, or starts a download once permission, a connection and the download
 * setting allow it.
 */
package osga.util.ProvaOral.ui.home

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.text.SimpleDateFormat

import osga.util.ProvaOral.MainActivity
import osga.util.ProvaOral.R
import osga.util.ProvaOral.Singleton
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.helpers.DownloadFile
import osga.util.ProvaOral.helpers.NotificationCenter
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.helpers.Utilities
import osga.util.ProvaOral.services.AudioPlayerService

class PodcastFragment : Fragment() {

    private lateinit var viewModel: PodcastsViewModel
    /**
     * Nullable until onActivityCreated; the observer dereferences it with !!, so it must be
     * created before observing starts.
     */
    internal var adapter: PodcastFragment.ListViewAdapter? = null
    /**
     * Serves only as a holder whose all list the observer replaces; every adapter method indexes
     * into that list.
     */
    internal var tracksItems = TracksItem()
    /**
     * Dates show as day-month-year, with two-digit day and month.
     */
    internal var newFormat = SimpleDateFormat("dd-MM-yyyy")


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.podcasts_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Built before the observer is registered, because the observer calls adapter!!.
        adapter = ListViewAdapter()
        val listView = requireView().findViewById<ListView>(R.id.listViewPodcast)
        listView.setAdapter(adapter)

        listView.isClickable = true


        viewModel = ViewModelProviders.of(this).get(PodcastsViewModel::class.java)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed; a null emission
        // makes all!! throw.
        viewModel.getTracksItems(activity!!).observe(viewLifecycleOwner, Observer{ all ->
            tracksItems.all = all!!
            adapter!!.notifyDataSetChanged()
        })
    }


    /**
     * Returns true below API M or when the permission is already held. Otherwise it starts the
     * request and returns false without waiting, so the tap that called it does nothing more and
     * the user must tap again.
     */
    internal fun checkPermissionToWriteExternalStorage(): Boolean {
        // Permission to medias
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                this.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MainActivity.PERMISSION_REQUEST_STORAGE)
            } else {
                // Permission has already been granted
                Log.i(MainActivity.TAG, "Write External Storage permission has already been granted.")
                return true
            }
        } else {
            return true
        }
        return false
    }




    /***** PODCAST LIST VIEW ADAPTER *****/
    inner class ListViewAdapter : BaseAdapter(), View.OnClickListener {
        var mInflater: LayoutInflater

        init {
            // Needs an attached activity, which is why the adapter is only constructed in
            // onActivityCreated.
            mInflater = this@PodcastFragment.activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }



        override fun getCount(): Int {
            // Reads the current list on each call, so after the observer swaps the list,
            // notifyDataSetChanged picks up the new size.
            return this@PodcastFragment.tracksItems.all.size
        }

        override fun getItem(position: Int): Any {
            return this@PodcastFragment.tracksItems.all[position]
        }

        override fun getItemId(position: Int): Long {
            return this@PodcastFragment.tracksItems.all[position].id
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Recycled rows are reused as they are; every field below is rewritten each time, so
            // no data from an earlier position is left behind.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_row, null)

            val title = convertView!!.findViewById<TextView>(R.id.txtTitle)
            val date = convertView.findViewById<TextView>(R.id.txtDate)
            val percentage = convertView.findViewById<TextView>(R.id.txtPercentage)
            val imageButtonRowDelete = convertView.findViewById<ImageButton>(R.id.imageButtonRowDelete)


            title.text = this@PodcastFragment.tracksItems.all[position].description
            date.text = this@PodcastFragment.newFormat.format(this@PodcastFragment.tracksItems.all[position].date)
            // A track without a duration, as a feed item may come, shows 0%.
            val percent = if (this@PodcastFragment.tracksItems.all[position].duration == 0) 0.0 else (this@PodcastFragment.tracksItems.all[position].currentPosition * 100 / this@PodcastFragment.tracksItems.all[position].duration).toDouble()
            // Rounds to a whole number, so the row shows a value such as 37%.
            val strperc = String.format("%.0f", percent)
            percentage.text = "$strperc%"
            // The button and the row share this one listener; onClick tells them apart by view id,
            // and the row branch matches View.NO_ID.
            imageButtonRowDelete.setOnClickListener(this)
            // The download field holds a drawable resource id that doubles as the row's state.
            // ic_action_download means not downloaded, ic_action_download_dark means in progress,
            // and ic_action_discard means downloaded.
            imageButtonRowDelete.setImageResource(this@PodcastFragment.tracksItems.all[position].download)
            // The position is stored in the tag because onClick receives only the view.
            imageButtonRowDelete.tag = position

            convertView.tag = position
            convertView.isClickable = true
            convertView.setOnClickListener(this)

            return convertView
        }


        override fun onClick(v: View) {
            val position: Int = v.tag as Int
            // The dialog and download callbacks change this item, not a lookup made later by
            // position.
            val thisTracksItem = getItem(position) as TracksItem
            when (v.id) {
                View.NO_ID -> {
                    val player = Intent(activity, AudioPlayerService::class.java)
                    // The player is paused before the new track is handed over.
                    player.action = AudioPlayerService.ACTION_PAUSE
                    activity!!.startService(player)
                    val mainActivity = activity as MainActivity
                    // The flag and the track are set before navigating, so they are in place when
                    // the player screen opens.
                    Singleton.getInstance().receivedMusictoPlay = true
                    Singleton.getInstance().tracksItem = thisTracksItem
                    mainActivity.setNavControllerToPlayer()
                }
                // A non-null filePath marks the track as downloaded, so the button offers
                // deletion; otherwise it offers a download.
                R.id.imageButtonRowDelete -> if (this@PodcastFragment.tracksItems.all[position].filePath != null) {
                    //Alert dialog sure to delete
                    val dialogAlert = AlertDialog.Builder(this@PodcastFragment.activity)
                    dialogAlert.setMessage("Apagar podcast?")
                            .setPositiveButton("Sim") { dialog, id ->
                                Utilities.deleteFile(thisTracksItem.filePath)
                                // After the file is removed, the path is cleared and the icon is
                                // reset, so the next tap offers a download again. updateItem then
                                // persists that state before the list is redrawn.
                                thisTracksItem.filePath = null
                                thisTracksItem.download = R.drawable.ic_action_download
                                thisTracksItem.updateItem(activity)
                                notifyDataSetChanged()
                            }
                            .setNegativeButton("N\u00e3o") { dialog, id ->
                            }
                    dialogAlert.setCancelable(true)
                    dialogAlert.show()

                } else {
                    // When permission is missing, a request is made and neither dialog below
                    // appears, because the no-connection branch also needs hasPermissions.
                    val hasPermissions = this@PodcastFragment.checkPermissionToWriteExternalStorage()
                    //download Track
                    if (hasPermissions && Utilities.checkConnection(activity) != Utilities.InternetConnectionStatus.NONE) {
                        // Only the not-downloaded icon starts a download, so taps while a download
                        // is in progress are ignored.
                        if (this@PodcastFragment.tracksItems.all[position].download == R.drawable.ic_action_download) {
                            // When canDownload refuses, the dialog below points the user to the
                            // settings instead.
                            if (Utilities.canDownload(activity)) {
                                // The track is marked as in progress and persisted before the
                                // download starts, so the row shows the busy icon immediately.
                                this@PodcastFragment.tracksItems.all[position].download = R.drawable.ic_action_download_dark
                                this@PodcastFragment.tracksItems.all[position].updateItem(activity)
                                notifyDataSetChanged()
                                // The callback may come after the user left this screen, so it
                                // keeps the application context.
                                val appContext = context!!.applicationContext
                                // The callback receives null on success and an error message on
                                // failure.
                                DownloadFile.download(appContext, thisTracksItem) { errorMsg ->
                                    if (errorMsg != null) {
                                        // On failure the partial file, saved under the
                                        // uri's name in the download folder, is removed.
                                        val partialFile = PreferencesHelper(appContext).galleryPath + "/" + thisTracksItem.uri.substring(thisTracksItem.uri.lastIndexOf('/') + 1)
                                        // The partial file is deleted only if it exists, since a
                                        // failure may come before anything was written.
                                        if (Utilities.checkIfFileExists(partialFile)) {
                                            Utilities.deleteFile(partialFile)
                                        }

                                        // The track id, narrowed to Int, serves as the message id.
                                        NotificationCenter.getInstance(appContext)!!.postMessage("Falha ao descarregar - " + thisTracksItem.description, thisTracksItem.id.toInt())

                                        Log.i(MainActivity.TAG, "Fail to download file:" + thisTracksItem.uri)
                                        // On failure the icon returns to the download icon, so the
                                        // user can retry.
                                        thisTracksItem.download = R.drawable.ic_action_download
                                    } else {
                                        Log.i(MainActivity.TAG, "Downloaded file:" + thisTracksItem.filePath)
                                        // On success the discard icon is shown, although the
                                        // deletion branch is chosen by filePath rather than by
                                        // this icon.
                                        thisTracksItem.download = R.drawable.ic_action_discard
                                    }
                                    notifyDataSetChanged()
                                }
                            } else {
                                val dialogAlert = AlertDialog.Builder(this@PodcastFragment.activity)
                                dialogAlert.setMessage("Download por 3g desativado. Pode ativar em defini\u00e7\u00f5es.")
                                        .setPositiveButton("Ok") { dialog, id -> }
                                dialogAlert.setCancelable(true)
                                dialogAlert.show()
                            }
                        }
                    } else if (hasPermissions) {
                        // Reached only when permission is held but there is no connection.
                        val dialogAlert = AlertDialog.Builder(activity)
                        dialogAlert.setMessage("Sem liga\u00e7\u00e3o \u00e0 internet!")
                                .setPositiveButton("Ok") { dialog, id -> }
                        dialogAlert.setCancelable(true)
                        dialogAlert.show()
                    }
                }
            }
        }
    }



}
