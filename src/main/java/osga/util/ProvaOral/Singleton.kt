/*
 * Holds one shared track to play and a flag marking a waiting play request; getInstance creates it
 * on first call, synchronized.
 */
package osga.util.ProvaOral

import osga.util.ProvaOral.bean.TracksItem

class Singleton protected constructor() // constructor is protected
{
    var tracksItem: TracksItem? = null
    var receivedMusictoPlay = false

    companion object {

        private var instance: Singleton? = null

        @Synchronized
        fun getInstance(): Singleton {
            if (instance == null) {
                instance = Singleton()
            }
            return instance!!
        }
    }

}
