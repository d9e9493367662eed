/*
 * Copies four values out of the app's default shared preferences into fields when constructed; the
 * getters and setters touch only those in-memory copies. Nothing reaches storage until
 * savePreferences writes three of them back. Values saved through another instance are seen only
 * by a newly built one, since fields are never re-read.
 */
package osga.util.ProvaOral.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    SharedPreferences settings;

    public static final String PREF_GALLERY_PATH = "gallery_path";

    public static final String PREF_MOBILE_CONNECTION = "mobile_connection";

    public static final String PREF_IS_PLAYING = "pref_is_playing";

    public static final String PREF_FEED_URL = "feed_url";

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * Non-null after construction because getBoolean returns a primitive. Setting null makes
     * savePreferences, and canDownload in Utilities, throw NullPointerException when unboxing it.
     */
    Boolean allowMobile;


    public Boolean getAllowMobile() {
        return allowMobile;
    }

    public void setAllowMobile(Boolean allowMobile) {
        this.allowMobile = allowMobile;
    }

    public String getGalleryPath() {
        return galleryPath;
    }

    public void setGalleryPath(String galleryPath) {
        this.galleryPath = galleryPath;
    }

    String galleryPath;

    boolean isPlaying;

    String feedUrl;

    public String getFeedUrl() {
        return feedUrl;
    }

    /**
     * Reads all four values once; defaults are an empty gallery path, mobile downloads off, not
     * playing and the show's feed address.
     */
    public PreferencesHelper(Context context){
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        galleryPath = settings.getString(PREF_GALLERY_PATH,"");
        allowMobile = settings.getBoolean(PREF_MOBILE_CONNECTION,false);
        isPlaying = settings.getBoolean(PREF_IS_PLAYING,false);
        feedUrl = settings.getString(PREF_FEED_URL,"https://www.rtp.pt/play/podcast/260");
    }

    /**
     * Writes gallery path, mobile flag and playing flag with a synchronous commit on the calling
     * thread, ignoring its result. feedUrl has no setter and is not written.
     */
    public void savePreferences(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_GALLERY_PATH, galleryPath);
        editor.putBoolean(PREF_MOBILE_CONNECTION, allowMobile);
        editor.putBoolean(PREF_IS_PLAYING, isPlaying);
        editor.commit();
    }
}
