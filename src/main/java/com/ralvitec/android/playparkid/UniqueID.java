package com.ralvitec.android.playparkid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueID {

    // A random id made on first use and kept for as long as the app stays installed
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        String id = prefs.getString("PREF_UNIQUE_ID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("PREF_UNIQUE_ID", id).commit();
        }
        return id;
    }
}
