/*
 * Robolectric tests of PreferencesHelper persistence and of the time, progress and
 * download-permission helpers in Utilities.
 */
package osga.util.ProvaOral.helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import osga.util.ProvaOral.setConnection

@RunWith(RobolectricTestRunner::class)
class SettingsAndHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedPreferencesAreReadBackByANewHelper() {
        PreferencesHelper(app).apply {
            galleryPath = "/sdcard/Podcasts"; allowMobile = true; isPlaying = true
            savePreferences()
        }

        val again = PreferencesHelper(app)
        assertEquals("/sdcard/Podcasts", again.galleryPath)
        assertTrue(again.allowMobile)
        assertTrue(again.isPlaying)
    }

    @Test
    fun timesAreFormattedAndConverted() {
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s: formatTime leaves the hour unpadded,
        // milliSecondsToTimer pads it, and TimeToMilliSeconds reverses the padded form.
        assertEquals("1:02:05", Utilities.formatTime(3725000L))
        assertEquals("01:02:05", Utilities.milliSecondsToTimer(3725000L))
        assertEquals(3725000L, Utilities.TimeToMilliSeconds("01:02:05"))
        assertEquals(25, Utilities.getProgressPercentage(30000L, 120000L))
        // Half of 125500 ms would be 62750; the expected 62000 shows the result is cut to whole
        // seconds.
        assertEquals(62000, Utilities.progressToTimer(50, 125500))
    }

    @Test
    fun mobileDataAllowsDownloadsOnlyWhenSwitchedOn() {
        setConnection(wifi = false)
        assertFalse(Utilities.canDownload(app))
        PreferencesHelper(app).apply { allowMobile = true; savePreferences() }
        assertTrue(Utilities.canDownload(app))
        // Mobile data is switched off again before Wi-Fi comes on, so the last check shows that
        // Wi-Fi alone allows downloads.
        PreferencesHelper(app).apply { allowMobile = false; savePreferences() }
        setConnection(wifi = true)
        assertTrue(Utilities.canDownload(app))
    }
}
