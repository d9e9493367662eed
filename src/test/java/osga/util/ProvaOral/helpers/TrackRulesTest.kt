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
    fun anUnparsableDateIsTheParseTimeAndAnOddDurationTheFallback() {
        val feed = writeFeed("odd.xml", feedItem("Estranho", "ontem", "45:00", "file:///podcasts/odd.mp3", 10))
        val before = System.currentTimeMillis()
        RssReader(app, feed).getItems()
        val after = System.currentTimeMillis()

        val track = TracksItem()
        assertTrue(track.localItemByField(app, "uri", "file:///podcasts/odd.mp3"))
        assertTrue(track.date.time in (before - 1000)..after)
        assertEquals(216000000, track.duration)
    }

    @Test
    fun checkTrackItemsFilesMarksWhichTracksAreOnDisk() {
        val folder = File(app.filesDir, "Podcasts").apply { mkdirs() }
        val helper = PreferencesHelper(app)
        helper.galleryPath = folder.path
        helper.savePreferences()
        File(folder, "here.mp3").writeText("audio")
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
