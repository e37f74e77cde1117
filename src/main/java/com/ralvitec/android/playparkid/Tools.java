package com.ralvitec.android.playparkid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class Tools {

    // Applies the language saved in the settings, else the device's own
    public static void loadLocale(Activity activity) {
        String language = activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE).getString("My_Lang", Locale.getDefault().getLanguage());
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    // Lowercase hex MD5 of the UTF-8 bytes, as the login server computes its checksums
    public static String f_MD5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            Log.d("TriGun", "f_MD5Hash : " + e);
            return "";
        }
    }

    // Keeps the login data in the app's private file config.txt
    public static void writeToFile(String data, Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("config.txt", Context.MODE_PRIVATE);
            fos.write(data.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            Log.d("TriGun", "writeToFile : " + e);
        }
    }
}
