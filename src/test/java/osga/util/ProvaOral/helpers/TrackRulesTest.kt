/*
 * Robolectric tests of how RssReader stores odd feed values, and of how
 * Utilities.checkTrackItemsFiles marks tracks by whether their file is in the download folder.
 */
package osga.util.ProvaOral.helpers

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import osga.util.ProvaOral.R
import osga.util.ProvaOral.bean.TracksItem
import osga.util.ProvaOral.feedItem
import osga.util.ProvaOral.writeFeed

@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun oddFeedValuesAreReadAndTheParseGoesOn() {
        // Three items: one with its enclosure length removed and a minutes:seconds duration, one
        // with bare seconds, and one with an unreadable duration; all three have an unreadable
        // pubDate.
        val feed = writeFeed("odd.xml",
            feedItem("Estranho", "ontem", "45:00", "file:///podcasts/odd.mp3", 10).replace(" length=\"10\"", ""),
            feedItem("Segundos", "ontem", "2700", "file:///podcasts/secs.mp3", 10),
            feedItem("Sem duração", "ontem", "n/a", "file:///podcasts/none.mp3", 10))
        val before = System.currentTimeMillis()
        RssReader(app, feed).getItems()
        val after = System.currentTimeMillis()

        fun track(uri: String) = TracksItem().apply { assertTrue(localItemByField(app, "uri", uri)) }
        val odd = track("file:///podcasts/odd.mp3")
        // An unreadable pubDate is stored as the time of parsing, checked with one second of
        // margin before the start.
        assertTrue(odd.date.time in (before - 1000)..after)
        // 45:00 is 2700 s, 2700000 ms, the same as the bare 2700 seconds checked below; a missing
        // length is stored as 0.
        assertEquals(2700000, odd.duration)
        assertEquals(0, odd.originalContentSize)
        assertEquals(2700000, track("file:///podcasts/secs.mp3").duration)
        // An unreadable duration still stores the track, with 216000000 ms, which is 60 hours.
        assertEquals(216000000, track("file:///podcasts/none.mp3").duration)
    }

    @Test
    fun checkTrackItemsFilesMarksWhichTracksAreOnDisk() {
        val folder = File(app.filesDir, "Podcasts").apply { mkdirs() }
        val helper = PreferencesHelper(app)
        helper.galleryPath = folder.path
        helper.savePreferences()
        File(folder, "here.mp3").writeText("audio")
        // Both tracks start with the dark download icon, so the check has to rewrite each one;
        // only here.mp3 exists in the folder, matched by the file name in the URI.
        for (name in listOf("here", "gone")) {
            TracksItem().apply { uri = "http://localhost/$name.mp3"; download = R.drawable.ic_action_download_dark }.addItem(app)
        }

        Utilities.checkTrackItemsFiles(app)

        val here = TracksItem().apply { localItemByField(app, "uri", "http://localhost/here.mp3") }
        assertEquals(File(folder, "here.mp3").path, here.filePath)
        assertEquals(R.drawable.ic_action_discard, here.download)
        val gone = TracksItem().apply { localItemByField(app, "uri", "http://localhost/gone.mp3") }
        assertNull(gone.filePath)
        assertEquals(R.drawable.ic_action_download, gone.download)
    }
}
