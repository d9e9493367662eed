/*
 * Robolectric tests of MainActivity at start: the download folder it stores in preferences, both
 * with usable public storage and without it, and the three bottom-navigation destinations with
 * their action-bar titles. The player service is bound before the activity starts so the
 * activity's media browser can connect.
 */
package osga.util.ProvaOral

import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import osga.util.ProvaOral.helpers.PreferencesHelper
import osga.util.ProvaOral.ui.about.AboutFragment
import osga.util.ProvaOral.ui.home.PodcastFragment
import osga.util.ProvaOral.ui.player.PlayerFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The nav host's child fragment manager marks the current destination as its primary
     * navigation fragment, so this returns the screen being shown; !! fails the test if the host
     * is missing.
     */
    private fun shownFragment(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment

    @Test
    fun startStoresTheDownloadFolderAndNavigatesTheThreeDestinations() {
        // Starts with no current track so the player screen shows the empty title checked in the
        // loop.
        Singleton.getInstance().tracksItem = null
        bindPlayerService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
        assertEquals(podcasts.path, PreferencesHelper(activity).galleryPath)
        assertTrue(podcasts.isDirectory)

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(3, nav.menu.size())
        assertTrue(shownFragment(activity) is PodcastFragment)
        assertEquals("Podcasts", activity.supportActionBar!!.title.toString())
        println("First screen: action bar \"${activity.supportActionBar!!.title}\", bottom navigation " +
            (0 until nav.menu.size()).joinToString(" | ") { nav.menu.getItem(it).title } +
            ", download folder ${PreferencesHelper(activity).galleryPath}")
        // Player and About come first, then Home again, so returning to the first tab is checked
        // too.
        for ((id, title, type) in listOf(
            Triple(R.id.navigation_player, "Leitor", PlayerFragment::class.java),
            Triple(R.id.navigation_about, "Sobre", AboutFragment::class.java),
            Triple(R.id.navigation_home, "Podcasts", PodcastFragment::class.java))) {
            nav.selectedItemId = id
            // Runs the navigation work posted to the main looper before the fragment and title are
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(type.isInstance(shownFragment(activity)))
            assertEquals(title, activity.supportActionBar!!.title.toString())
            if (id == R.id.navigation_player) {
                assertEquals("Seleccione up podcast.", activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
            }
        }
    }

    /**
     * NoPublicStorage puts public folders under /proc, where none can be made, so the stored
     * folder is Podcasts inside the app's files directory, and the activity creates it there.
     */
    @Test
    @Config(shadows = [NoPublicStorage::class])
    fun withoutPublicStorageThePodcastsFolderInInternalStorageIsStored() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val expected = File(activity.filesDir, "Podcasts")
        assertEquals(expected, File(PreferencesHelper(activity).galleryPath))
        assertTrue(expected.isDirectory)
    }
}
