package osga.util.ProvaOral.ui.home

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.helpers.RssReader
import osga.util.ProvaOral.helpers.Utilities

class PodcastsViewModel : ViewModel() {

    private lateinit var tracksLiveData: MutableLiveData<List<TracksItem>>
    var tracks: List<TracksItem> = ArrayList()

    fun getTracksItems(activity: Activity): LiveData<List<TracksItem>> {
        // Only the first call creates the LiveData and starts loading, so later observers, such as
        // after a configuration change, reuse the same data without a second fetch.
        if (!::tracksLiveData.isInitialized) {
            tracksLiveData = MutableLiveData()
            loadTracks(activity)
        }
        return tracksLiveData
    }

    private fun loadTracks(activity: Activity) {
        // The background work keeps only the application, not the activity, which may be destroyed first.
        val context = activity.applicationContext
        doAsync {
            Utilities.checkTrackItemsFiles(context)

            // Publish the locally stored tracks first, then again after the feed refresh
            val item = TracksItem()
            item.loadAllLocalitems(context, "playlist_id=1")
            // A copy is published, because the list shown must not change under it while the
            // reload below refills item.all on this thread.
            tracks = ArrayList(item.all)
            uiThread {
                tracksLiveData.postValue(tracks)
            }

            // The feed is stored by the parse handler; the tracks published next come from the local reload.
            RssReader(context, PreferencesHelper(context).feedUrl).getItems()
            // Clear before reloading, or the second load would append to the first list and
            // duplicate tracks.
            item.all.clear()
            item.loadAllLocalitems(context, "playlist_id=1")
            tracks = item.all
            uiThread {
                tracksLiveData.postValue(tracks)
            }
        }

    }
}
