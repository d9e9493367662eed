/*
 * Hosts the app's bottom navigation and, on first start, picks the folder where downloaded
 * programs are kept. onCreate first makes sure a gallery path is saved: it tries the public
 * Podcasts folder, falls back to a Podcasts folder in app storage, and stores the result through
 * PreferencesHelper. It then links the navigation host to the action bar and the bottom bar.
 * setNavControllerToPlayer switches to the player tab, and replies to the storage permission
 * request are only logged.
 */
package osga.util.ProvaOral

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import osga.util.ProvaOral.helpers.PreferencesHelper

class MainActivity : AppCompatActivity() {
    companion object {
        var TAG = "ProvaOral"
        /**
         * Request code matched in onRequestPermissionsResult; replies with any other code go to
         * the superclass.
         */
        val PERMISSION_REQUEST_STORAGE = 1
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val ph = PreferencesHelper(applicationContext)

        // An empty path means no folder has been chosen yet; the !! requires galleryPath to be
        // non-null.
        if (ph.galleryPath!!.length < 1) {
            var f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
            if (!f.exists()) {
                try {
                    f.mkdirs()
                } catch (e: Exception) {
                }
            }
            // Existence is checked again because mkdirs reports failure by returning false rather
            // than throwing.
            if (!f.exists()) {
                // Fall back to internal storage; the gallery path is its Podcasts subfolder
                f = applicationContext.filesDir
                val podcastsDir = File(f, "/Podcasts")
                if (!podcastsDir.exists()) {
                    try {
                        podcastsDir.mkdirs()
                    } catch (e: Exception) {
                    }
                }
                f = podcastsDir
            }

            // Saved so later starts skip this block; DownloadFile writes downloads into this
            // folder.
            ph.galleryPath = f.getPath()
            ph.savePreferences()
        }

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
                setOf(
                        R.id.navigation_home, R.id.navigation_player, R.id.navigation_about
                ), null, { false })
        setupActionBarWithNavController(navController, appBarConfiguration)

        navView.setupWithNavController(navController)
    }

    /**
     * Selecting the item runs the listener installed by setupWithNavController, so the player
     * destination opens as if the tab were tapped.
     */
    fun setNavControllerToPlayer() {
        findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.navigation_player)
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            Log.i(TAG, "Received response for Camera permission request.")

            // An empty result, as when the request is cancelled, counts as not granted.
            if (grantResults.size == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Write External Storage permission has now been granted. Showing preview.")
            } else {
                Log.i(TAG, "Write External Storage permission was NOT granted.")
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
