/*
 * Tracks power and wifi state in static flags across broadcasts and starts background threads that
 * upload specimens and download plant data. Only power connect and disconnect actions change
 * pluggedIn, while every broadcast rechecks the active network for wifi. Upload needs both power
 * and wifi; download needs wifi alone. Each flag is set before its thread starts and is never
 * cleared here, so each transfer starts at most once while the process lives.
 */
package com.welvatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.welvatix.dao.ISpecimenDAO;
import com.welvatix.dao.SpecimenDAO;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

/**
 * A BroadcastReceiver may also be used as a trigger to initiate network connected services and
 * upload or synchronize (or download) new data.
 */
public class SynchronizeBroadcastReceiver extends BroadcastReceiver {

    private static boolean pluggedIn = false;
    private static boolean wifi = false;
    private static boolean downloaded = false;
    private static boolean uploaded = false;
    private static IPlantService brPlantService;
    private static ISpecimenDAO brSpecimenDAO;
    protected static final String NO_USER_NAME = "NoUserName";
    protected static final String NO_PASSWORD = "NoPassword";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action leaves pluggedIn as it was. A device already charging counts as
        // unplugged until a power-connected broadcast arrives in this process.
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            pluggedIn = true;
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            pluggedIn = false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) or a non-wifi one counts as no wifi.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            wifi = true;
        } else {
            wifi = false;
        }

        if (pluggedIn && wifi && !uploaded) {
            upload(context);
        }

        if (wifi && !downloaded) {
            download(context);
        }

    }


    private void upload(Context context) {
        try {
            // Marked done before the preferences are read. With auto upload switched off, or after
            // an exception, no upload happens, and none is tried again.
            uploaded = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing preferences fall back to the NO_USER_NAME and NO_PASSWORD constants.
            String brUserName = prefs.getString(context.getString(R.string.prefUserName), NO_USER_NAME);
            String brPassword = prefs.getString(context.getString(R.string.prefPassword), NO_PASSWORD);
            boolean brUploadImage = prefs.getBoolean(context.getString(R.string.prefUploadImagesWithGPS), false);
            // Auto upload over wifi is on unless the user has turned it off.
            boolean autoUploadOverWifi = prefs.getBoolean(context.getString(R.string.prefAutoUploadOverWifi), true);

            if ( autoUploadOverWifi ) {
                // Made once and kept static, so the upload thread reads it from the shared field.
                if (brSpecimenDAO == null) {
                    brSpecimenDAO = new SpecimenDAO(context);
                }
                UploadRunnable r = new UploadRunnable();
                r.setPassword(brPassword);
                r.setUploadImage(brUploadImage);
                r.setUserName(brUserName);
                Thread t = new Thread(r);
                t.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void download(Context context) {
        if ( brPlantService == null ) {
            brPlantService = new PlantService(context);
        }
        try {
            // Set before the thread starts, so a download that fails is not retried.
            downloaded = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        brPlantService.downloadPlantData();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Carries the credentials and the image flag into a worker thread, which uploads through the
     * shared static DAO and prints any error.
     */
    class UploadRunnable implements Runnable {

        private String localUserName;
        private String localPassword;
        private boolean localUploadImage;

        @Override
        public void run() {
            try {
                brSpecimenDAO.uploadSpecimens(getUserName(), getPassword(), isUploadImage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getUserName() {
            return localUserName;
        }

        public void setUserName(String userName) {
            this.localUserName = userName;
        }

        public String getPassword() {
            return localPassword;
        }

        public void setPassword(String password) {
            this.localPassword = password;
        }

        public boolean isUploadImage() {
            return localUploadImage;
        }

        public void setUploadImage(boolean uploadImage) {
            this.localUploadImage = uploadImage;
        }
    }

}
