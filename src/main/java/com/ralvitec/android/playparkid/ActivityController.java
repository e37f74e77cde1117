/*
 * Shares the Unity activity that the login screens start from and the current theme's text
 * colours.
 */
package com.ralvitec.android.playparkid;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ActivityController {

    // Unity's player activity: the login screens start from it
    public static Activity root = UnityPlayer.currentActivity;

    public static ThemeData themeData = new ThemeData();

    /**
     * Starts intent from root, which was read from UnityPlayer.currentActivity once, when this
     * class was first loaded; a later change to currentActivity is not seen here.
     */
    public static void changeActivity(Intent intent) {
        root.startActivity(intent);
    }

    // Text colours of the current theme, as Color.parseColor strings
    public static class ThemeData {
        public String m_ColorTextHighlight, m_ColorTextBacklight, m_ColorTextNormal, m_ColorTextAlert;

        /**
         * Any theme other than "Dark" gets the light colours; a null themeType throws
         * NullPointerException.
         */
        public void f_SetTextColor(String themeType) {
            if (themeType.equals("Dark")) {
                m_ColorTextHighlight = "#90CAF9";
                m_ColorTextBacklight = "#757575";
                m_ColorTextNormal = "#EEEEEE";
                m_ColorTextAlert = "#FFCDD2";
            } else {
                m_ColorTextHighlight = "#1565C0";
                m_ColorTextBacklight = "#9E9E9E";
                m_ColorTextNormal = "#212121";
                m_ColorTextAlert = "#B71C1C";
            }
        }
    }
}
