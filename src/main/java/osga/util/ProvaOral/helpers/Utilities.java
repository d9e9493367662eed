/*
 * Static helpers for playback and feed sync: converting milliseconds to timer strings and seek-bar
 * percentages, and parsing feed dates and durations. Others locate downloaded episode files on
 * storage and check the network before downloading. canDownload and checkTrackItemsFiles read
 * settings through a fresh PreferencesHelper. checkTrackItemsFiles walks every stored track,
 * setting its download icon from whether its file exists in the gallery folder.
 */
package osga.util.ProvaOral.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import osga.util.ProvaOral.R;
import osga.util.ProvaOral.bean.TracksItem;

public class Utilities {

    /**
     * checkConnection tests Wi-Fi first, so a device connected on both reports WIFI.
     */
    public enum InternetConnectionStatus {
        WIFI, MOBILE, NONE
    }

    /**
     * Function to convert milliseconds time to Timer Format
     **/
    public static String milliSecondsToTimer(long milliseconds) {
        // Always at least two digits per field, and 100 hours or more print all hour digits. For
        // 3725000 ms: hours 1, minutes 2, seconds 5, giving "01:02:05".
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours == 0) {
            finalTimerString = "00:";
        } else if (hours > 0 && hours < 10) {
            finalTimerString = "0" + hours + ":";
        } else {
            finalTimerString = hours + ":";
        }

        if (minutes == 0) {
            finalTimerString += "00:";
        } else if (minutes > 0 && minutes < 10) {
            finalTimerString += "0" + minutes + ":";
        } else {
            finalTimerString += minutes + ":";
        }


        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        // Both times are cut to whole seconds first: 90500 of 180000 ms gives 90/180, so 50. A
        // total under one second divides by zero; intValue then turns Infinity into
        // Integer.MAX_VALUE and NaN into 0.
        Double percentage = (double) 0;

        int currentSeconds = (int) (currentDuration / 1000);
        int totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     *
     * @return current duration in milliseconds
     */
    public static int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // The total is truncated to whole seconds, so the result is always a whole-second count.
        // Progress 50 of 181500 ms gives 181 s, then 90.5, truncated to 90, returning 90000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Reads "HH:MM:SS", "MM:SS" or a plain count of seconds; "01:02:05" gives 3725000 and "45:00"
     * gives 2700000. Anything non-numeric falls back to 216000000 ms, which is 60 hours.
     */
    public static long TimeToMilliSeconds(String time) {
        // An empty or null string also ends in the fallback, because parsing "" or calling trim on
        // null throws inside the try.
        long milliSeconds = 0;
        try {
            // Each field counts 60 of the field after it: hours, minutes, then seconds.
            for (String field : time.trim().split(":")) {
                milliSeconds = milliSeconds * 60 + Integer.parseInt(field) * 1000L;
            }
        } catch (Exception e) {
            milliSeconds = 60 * 60 * 60 * 1000;
        }

        return milliSeconds;

    }

    /**
     * Parses an RSS date string; returns the current date if it can't be parsed.
     */
    public static Date stringToDate(String dateInString) {


        SimpleDateFormat dataFormatada = null;

        // Locale.US lets English day and month names parse whatever the device language is.
        dataFormatada = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

        Date date1 = new Date();
        try {
            date1 = dataFormatada.parse(dateInString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    /**
     * Looks for a file named like the URL's last path segment in the public Podcasts directory, or
     * the download cache when that folder is absent. Returns the path only if that file exists,
     * else null, also for a malformed link. A query string stays part of the name.
     */
    public static String getFilePathFromLink(Context ct, String link) {
        String filePath = null;
        String fileName = "";
        File linkFile;

        URL u;

        try {

            u = new URL(link);
            File downloadFile = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
            linkFile = new File(u.getFile());

            if (!downloadFile.exists()) {
                downloadFile = Environment.getDownloadCacheDirectory();
            }

            fileName = linkFile.getName();
            File theFile = new File(downloadFile, fileName);

            if (theFile.exists() == true) {
                filePath = theFile.getPath();
                return filePath;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean deleteFile(String filePath) {

        // Gives false when nothing was removed, including for a null path, whose
        // NullPointerException from File is caught.
        boolean deleted = false;
        try {


            File file = new File(filePath);
            deleted = file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;

    }

    /**
     * A network counts only when available and fully CONNECTED, so connecting or suspended states
     * give NONE.
     */
    public static InternetConnectionStatus checkConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return InternetConnectionStatus.WIFI;

        } else if (mobile != null) {
            if (mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState
                    .CONNECTED) {
                return InternetConnectionStatus.MOBILE;
            } else {
                return InternetConnectionStatus.NONE;
            }
        } else {
            return InternetConnectionStatus.NONE;
        }
    }

    /**
     * Reads preferences anew on each call. Without mobile permission, every status but MOBILE,
     * NONE included, returns true.
     */
    public static boolean canDownload(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        Boolean allowMobile = preferencesHelper.getAllowMobile();

        if (allowMobile) {
            return true;
        }
        return checkConnection(context) != InternetConnectionStatus.MOBILE;

    }

    public static String getDeviceType(Context ctx) {

        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context
                    .TELEPHONY_SERVICE);
            // Any device without a phone radio is called "Tablet"; "Other" comes only when the
            // lookup throws.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return "Tablet";
            } else {
                return "Mobile";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "Other";

    }

    /**
     * Check all local playlistItems and compare if actual file exists or not
     */
    public static void checkTrackItemsFiles(Context context) {

        TracksItem allLocalItems = new TracksItem();
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        String galleryPath = preferencesHelper.getGalleryPath();

        allLocalItems.loadAllLocalitems(context, null);

        for (TracksItem ti : allLocalItems.all) {

            // The name is the text after the URI's last '/', or the whole URI when it has none.
            String fileSimpleName = ti.getUri().substring(ti.getUri().lastIndexOf('/') + 1);

            File gallery = new File(galleryPath);
            File verifyFile = new File(gallery, fileSimpleName);
            boolean fileExists = verifyFile.exists();

            // Both branches save the item. A missing file resets only the icon and leaves any
            // stored file path as it was.
            if (fileExists) {
                ti.setFilePath(verifyFile.toString());
                ti.setDownload(R.drawable.ic_action_discard);
                ti.updateItem(context);

            } else {
                ti.setDownload(R.drawable.ic_action_download);
                ti.updateItem(context);

            }

        }
    }

    public static String getFormattedDate(Date date) {


        // Prints Portuguese full weekday and month names in the device's default time zone.
        Locale local = new Locale("pt", "PT");
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", local);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);

    }


    public static String formatTime(Long millis) {
        // Hours are not wrapped, so 3725000 ms gives "1:02:05", while under an hour 125000 ms
        // gives "2:05". A null Long throws on unboxing.
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        int hours = (int) (millis / 1000) / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

        } else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        }

    }


    public static boolean checkIfFileExists(String filePath) {
        if (filePath == null) {
            return false;
        }
        if (filePath.equals("")) {
            return false;
        }

        File file = new File(filePath);

        // length is also 0 for a missing file, so both cases return false. An existing zero-length
        // file is deleted as a side effect.
        if (file.length() == 0) {
            file.delete();
            return false;
        }
        return file.exists();

    }
}
