/*
 * Checks what the home screen's podcast list shows by launching MainActivity under Robolectric,
 * with the feed URL preference pointing at a generated feed and one track already stored through
 * TracksItem.addItem. Each test waits with idleUntil until the ListView adapter reaches an
 * expected count, then inflates rows through getView to read them. The second test serves the feed
 * from a TestServer that holds its reply behind a gate, so the list can be seen before and after
 * the refresh.
 */
package osga.util.ProvaOral.ui.home

import android.preference.PreferenceManager
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import java.io.File
import java.net.URI
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import osga.util.ProvaOral.MainActivity
import osga.util.ProvaOral.R
import osga.util.ProvaOral.TestServer
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.feedItem
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.helpers.RssReader
import osga.util.ProvaOral.idleUntil
import osga.util.ProvaOral.writeFeed

@RunWith(RobolectricTestRunner::class)
class PodcastListTest {

    @Test
    fun theListShowsStoredTracksAndTheFeedsItemsNewestFirst() {
        val app = RuntimeEnvironment.getApplication()
        val feed = writeFeed("feed.xml",
            feedItem("Ação", "Mon, 07 Dec 2026 12:00:00 +0000", "00:30:00", "file:///podcasts/new.mp3", 1000),
            feedItem("Segundo", "Tue, 01 Dec 2026 12:00:00 +0000", "01:00:00", "file:///podcasts/old.mp3", 2000))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferencesHelper.PREF_FEED_URL, feed).commit()
        // The stored track is dated between the two feed items, so newest-first order puts it in
        // the middle row. Its position of 50000 over a duration of 100000 gives the expected 50%.
        TracksItem().apply {
            description = "Guardado"; uri = "file:///podcasts/stored.mp3"; playlistId = 1
            date = Date(1796472000000L) // 05-12-2026 12:00 UTC
            duration = 100000; currentPosition = 50000; download = R.drawable.ic_action_download
        }.addItem(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listViewPodcast)
        // Three rows means the two feed items have been merged with the stored track. Reading rows
        // earlier could see a partial list.
        idleUntil { list.adapter.count == 3 }

        val rows = (0 until 3).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Ação", "Guardado", "Segundo"), rows.map { it.findViewById<TextView>(R.id.txtTitle).text.toString() })
        assertEquals(listOf("07-12-2026", "05-12-2026", "01-12-2026"), rows.map { it.findViewById<TextView>(R.id.txtDate).text.toString() })
        assertEquals(listOf("0%", "50%", "0%"), rows.map { it.findViewById<TextView>(R.id.txtPercentage).text.toString() })
        rows.forEach {
            assertEquals(R.drawable.ic_action_download,
                shadowOf(it.findViewById<ImageButton>(R.id.imageButtonRowDelete).drawable).createdFromResId)
        }

        // Reading the same feed again must still leave three stored items, so entries already
        // stored are not inserted a second time.
        RssReader(app, feed).getItems()
        assertEquals(3, TracksItem().apply { loadAllLocalitems(app, null) }.all.size)
    }

    @Test
    fun theListShownStaysAsItIsWhileTheFeedRefreshReloads() {
        val app = RuntimeEnvironment.getApplication()
        // The empty duration element is removed, so the item reaches the parser with no duration
        // tag at all.
        val noDuration = feedItem("Novo", "Sat, 01 Jan 2050 00:00:00 +0000", "", "file:///podcasts/novo.mp3", 1)
            .replace("<itunes:duration></itunes:duration>", "")
        val feed = File(URI(writeFeed("later.xml", noDuration))).readBytes()
        val server = TestServer { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(feed) } }
        // Replies to /feed.xml wait until gate.countDown(), so the list first holds the stored
        // track alone.
        val gate = server.hold("/feed.xml")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferencesHelper.PREF_FEED_URL, server.url("/feed.xml")).commit()
        TracksItem().apply {
            description = "Guardado"; uri = "file:///podcasts/stored.mp3"; playlistId = 1; duration = 1000
            download = R.drawable.ic_action_download
        }.addItem(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listViewPodcast)
        idleUntil { list.adapter.count == 1 }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!
        // shown is the value the view model published before the refresh. The final assertion
        // expects it to keep only the stored track, so the reload must publish a new list instead
        // of changing this one.
        val shown = ViewModelProviders.of(fragment).get(PodcastsViewModel::class.java).getTracksItems(activity).value!!
        // Releasing the gate lets the feed reply go out. The list then grows to the stored track
        // plus the feed item.
        gate.countDown()
        idleUntil { list.adapter.count == 2 }
        server.stop()

        assertEquals(listOf("Guardado"), shown.map { it.description })
        // A feed item without a duration shows 0% played.
        assertEquals("0%", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.txtPercentage).text.toString())
    }
}
