/*
 * Logs in with Google account details passed in the launching intent, then reports the outcome
 * back to Unity. onCreate copies the extras into static fields and picks a themed layout and a
 * live or test base URL. It then calls f_GoogleSignin, which builds a hashed form request and
 * posts it on a background AsyncTask. That task's onPostExecute passes the response text to
 * f_LoginResult, which branches on the returned error_code to notify Unity, save the response to a
 * file or close the activity. Because the fields are static, their values carry over between
 * launches in the same process.
 */
package com.ralvitec.android.playparkid;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity that runs one Google login round trip; its static fields hold the launch parameters and
 * account data read by f_GoogleSignin.
 */
public class GoogleActivity extends Activity {

    String URLPath;
    /**
     * Set by f_GoogleSignin to the appKey it sent, then written into the response JSON by
     * f_LoginResult so Unity gets the same value.
     */
    private String ms_appKey;

    public static String m_partnerCode;
    public static String m_serviceID;
    public static String m_secretKey;

    public static String m_theme;
    public static boolean isStart;
    public static String g_GGID;
    public static String g_email;
    public static String g_verified_email;
    public static String g_name;
    public static String g_given_name;
    public static String g_family_name;
    public static String g_link;
    public static String g_Picture;
    public static String g_gender;
    public static String g_locale;
    public static String g_mobile;
    public static String g_mobile_country;
    public static String g_mobile_status;
    public static String g_access_token;
    public static String g_ipAddress;
    public static String m_sceneName;
    public static String m_serverType;
    public static String m_action;

     public static String m_GetExecuteText;
     /**
      * Each task's onPostExecute removes itself from this list and only processes its result once
      * the list is empty.
      */
     List<f_TaskInstantiate_Post> tasks;
     public static GoogleActivity googleActivity;
     /**
      * Set by f_LoginResult for error_code 100, while isGuestLoggedIn is true for 200 and false
      * for 201.
      */
     boolean isRalviTecLoggedIn;
     boolean isGuestLoggedIn;
     boolean isIsStart;
     RelativeLayout frame_loading;
     RelativeLayout activity_autologin;
     ImageView mainBackground;

     public static String m_ThemePrefix;
     public static String m_OrientationPrefix;
     public static String m_ThemeColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the intent has no extras, every static field keeps the value it had from an earlier
        // launch, or null on the first one.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            m_partnerCode = extras.getString("md_partnerCode");

            m_serviceID = extras.getString("md_serviceID");
            m_secretKey = extras.getString("md_secretKey");

            m_theme = extras.getString("md_theme");
            m_sceneName = extras.getString("md_scenename");

            m_serverType = extras.getString("md_serverType");

            m_action = extras.getString("md_action");
            g_GGID = extras.getString("g_GGID");
            g_email = extras.getString("g_email");
            g_verified_email = extras.getString("g_verified_email");
            g_name = extras.getString("g_name");
            g_given_name = extras.getString("g_given_name");
            g_family_name = extras.getString("g_family_name");
            g_link = extras.getString("g_link");
            g_Picture = extras.getString("g_Picture");
            g_gender = extras.getString("g_gender");
            g_locale = extras.getString("g_locale");
            g_mobile = extras.getString("g_mobile");
            g_mobile_country = extras.getString("g_mobile_country");
            g_mobile_status = extras.getString("g_mobile_status");
            g_access_token = extras.getString("g_access_token");
            g_ipAddress = extras.getString("g_ipAddress");

        }


        // m_theme must be non-null here because equals is called on it; any value other than
        // exactly "Light" selects the dark prefix.
        if(m_theme.equals("Light"))
        {
            m_ThemePrefix= "l";
        }
        else
        {
            m_ThemePrefix= "d";
        }

        // The layout is looked up by name, so "Light" loads activity_autologin_l and anything else
        // loads activity_autologin_d; both layouts must define mainBackground and frame_loading.
        setContentView(getResources().getIdentifier("layout/activity_autologin_" + m_ThemePrefix , "layout", getPackageName()));

        googleActivity = this;

        activity_autologin = (RelativeLayout)findViewById(getResources().getIdentifier("layout/activity_autologin_" + m_ThemePrefix, "layout", getPackageName()));

        Tools.loadLocale(this);

        mainBackground = (ImageView) findViewById(R.id.mainBackground);

        frame_loading = (RelativeLayout)findViewById(R.id.frame_loading);

        // Hides the status bar so the loading screen fills the display.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        //Get Server Type
        if(m_serverType.equals("Live"))
        {
            // Only an exact "Live" picks this base URL; any other non-null m_serverType picks the
            // other one. Both end in a slash because f_SendLogin appends a relative path with no
            // separator.
            URLPath = "https://api.service.example/";
        }
        else
        {
            URLPath = "http://203.0.113.10/";
        }

        tasks = new ArrayList<f_TaskInstantiate_Post>();

        m_GetExecuteText = "App Start";


        //Detect Orientation Start
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_OrientationPrefix= "p";
        } else {
            m_OrientationPrefix= "l";
        }

        //Detect Theme Start
        if (m_ThemeColor ==null)
        {
            // m_ThemeColor is not read from the extras; it defaults to Light on first use and,
            // being static, keeps any later value.
            m_ThemeColor = "Light";
        }


        Toast.makeText(this, "Action is : " + m_action, Toast.LENGTH_LONG).show();

        // Applies the text colour through the shared theme data before the login request starts.
        ActivityController.themeData.f_SetTextColor(m_ThemeColor);
        // Called last so URLPath, the account fields and the layout views used by the tasks are
        // all set first.
        f_GoogleSignin();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only records the new orientation prefix; the current layout is not reloaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_OrientationPrefix= "l";
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_OrientationPrefix= "p";
        }

    }

    /**
     * Builds the full URL by plain concatenation, for example URLPath plus
     * "PlayMobileLogin/CheckSumGGLogin.ashx", and posts params in the background.
     */
    void f_SendLogin(String URL, HashMap params)
    {

        requestData_Post(URLPath  + URL, params);
    }

    /**
     * Runs on the UI thread from a task's onPostExecute. It reads error_code, adds appKey and
     * isGuest to the JSON and acts on the code; any parse failure, including a null result from
     * HttpManager, leaves error_code empty.
     */
    void f_LoginResult(String result)
    {

        String error_code = "";

        try
        {
            JSONObject json = new JSONObject(result);

            // getString throws when error_code is missing, so the two puts below are skipped and
            // result stays as the raw response text.
            error_code = json.getString("error_code");


            json.put("appKey", ms_appKey);
            json.put("isGuest", "false");

            result = json.toString();

        }
        catch (Exception ex)
        {
            Log.d("TriGun", "Exception with : " + ex);
        }


        // Codes with no case here, such as "300", do nothing, so the activity stays open behind
        // the loading frame.
        switch(error_code)
        {

            // Success sends the enriched JSON to Unity and sets the shared isLogined flag, so
            // MainActivity finishes on its next create instead of opening sign-in again.
            case "0":
                UnityPlayer.UnitySendMessage("PlaypassSDK", "googleLoginCallBack", result);

                Log.d("TriGun", "Google Login Success");
                Toast.makeText(GoogleActivity.this, "Google Login Success", Toast.LENGTH_SHORT).show();
                MainActivity.isLogined = true;
                onBackPressed();
                break;


            // Codes 200, 201 and 100 save the response through Tools.writeToFile and keep the
            // activity open, differing only in the flags they set.
            case "200":
                Tools.writeToFile(result, GoogleActivity.this);
                isGuestLoggedIn = true;
                break;

            case "201":
                Tools.writeToFile(result, GoogleActivity.this);
                isGuestLoggedIn = false;
                break;

            // Reached when the response was null, not JSON or had no error_code; the activity
            // closes after the message.
            case "":
                Toast.makeText(GoogleActivity.this, "Authentication failed with unexpected result.", Toast.LENGTH_LONG).show();
                onBackPressed();
                break;

            case "20003":
                Toast.makeText(GoogleActivity.this, "Authentication failed with unexpected result.(20003)", Toast.LENGTH_LONG).show();
                onBackPressed();
                break;

            case "100":
                Tools.writeToFile(result, GoogleActivity.this);
                isRalviTecLoggedIn = true;
                break;
        }

    }

    /**
     * GET variant: fetches URL in the background and sends the body to f_LoginResult.
     */
    void requestData(String URL)
    {
        new f_TaskInstantiate().execute(URL);
    }





    void requestData_Post(String URL, HashMap params)
    {
        new f_TaskInstantiate_Post(URL, params).execute();
    }

    /**
     * Gathers the account fields, the date and a device ID, derives masterId, appKey and a hash
     * key over all of them, and posts the form. The server presumably recomputes the same hash, so
     * field order and separators in the key must stay as they are.
     */
    void f_GoogleSignin()
    {

        //get date
        Calendar c = Calendar.getInstance();
        // An English locale keeps the month digits and the AM/PM marker the same on every device;
        // hh is the 12-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.ENGLISH);
        String formattedDate = df.format(c.getTime());

        String ipAddress = g_ipAddress;

        //get deviceID
        String deviceID = UniqueID.getDeviceId(this);

        String ggID = g_GGID;
        String email = g_email;
        String verified_email = g_verified_email;
        String name = g_name;
        String given_name = g_given_name;
        String family_name = g_family_name;
        String link = g_link;
        String picture = g_Picture;
        String gender = g_gender;
        String locale = g_locale;
        String mobile = g_mobile;
        String mobile_country = g_mobile_country;
        String mobile_status = g_mobile_status;
        String access_token = g_access_token;
        String gameId = m_serviceID;
        // For a device ID D, masterId is "INGG.D" and appKey is D followed directly by the
        // formatted date.
        String masterId = "INGG." + deviceID;
        String appKey = deviceID + formattedDate;

        // Nineteen values joined by colons, with m_secretKey appended to appKey with no colon; a
        // null field becomes the text "null" in the string.
        String key = ggID + ":" + email + ":" + verified_email + ":" + name + ":" + given_name + ":" + family_name + ":" + link + ":" + picture + ":" + gender + ":" + locale
                + ":" + mobile + ":" + mobile_country + ":" + mobile_status + ":" + access_token + ":" + ipAddress + ":" + formattedDate + ":" + gameId + ":" + masterId + ":" + appKey + m_secretKey;

        // Only the hash is sent as "key", not the secret itself.
        key = Tools.f_MD5Hash(key);


        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("ggID", ggID);
        hashMap.put("email", email);
        hashMap.put("verified_email", verified_email);
        hashMap.put("name", name);
        hashMap.put("given_name", given_name);
        hashMap.put("family_name", family_name);
        hashMap.put("link", link);
        hashMap.put("picture", picture);
        hashMap.put("gender", gender);
        hashMap.put("locale", locale);
        hashMap.put("mobile", mobile);
        hashMap.put("mobile_country", mobile_country);
        hashMap.put("mobile_status", mobile_status);
        hashMap.put("access_token", access_token);
        hashMap.put("ip_address", ipAddress);
        hashMap.put("login_date", formattedDate);
        hashMap.put("gameid", gameId);
        hashMap.put("masterid", masterId);
        hashMap.put("appkey", appKey);
        hashMap.put("key", key);

        // Kept so f_LoginResult can return the same appKey to Unity.
        ms_appKey = appKey;

        Toast.makeText(this, "Send Google Sign-in", Toast.LENGTH_LONG).show();


        f_SendLogin("PlayMobileLogin/CheckSumGGLogin.ashx", hashMap);
    }

    void f_AT_CheckLogin(String URL)
    {
        new f_CheckLoginStatus().execute(URL);
    }

    /**
     * Back always finishes this activity, and f_LoginResult also calls this to close after success
     * or failure.
     */
    @Override
    public void onBackPressed()
    {
         finish();


    }


    /**
     * Reads the signing certificates of the named package and feeds each into a SHA digest; a
     * missing package or algorithm is silently ignored.
     */
    private void debugHashKey()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.ralvitec.air",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }


    /**
     * Background GET task: shows the loading frame, fetches the URL off the UI thread, then hides
     * the frame and hands the body to f_LoginResult.
     */
    class f_TaskInstantiate extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

            frame_loading.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... params) {

            // The body is also kept in the static m_GetExecuteText, which may be null if the
            // request failed.
            m_GetExecuteText = HttpManager.getData(params[0]);

            return m_GetExecuteText;
        }
        @Override
        protected void onPostExecute(String result) {

            // remove is harmless when this task is not in the list; the result is only handled
            // when no other listed task is pending.
            tasks.remove(this);
            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);

                f_LoginResult(result);



            }

        }
    }




    /**
     * Background POST task holding the URL and form map it was built with; it follows the same
     * show, fetch, hide and handle steps as the GET task.
     */
    class f_TaskInstantiate_Post extends AsyncTask<String, Integer, String> {
        private String m_Url;
        private HashMap m_HashMap;
        public f_TaskInstantiate_Post(String url, HashMap<String, String> hashMap) {
            m_Url = url;
            m_HashMap = hashMap;
        }
        @Override
        protected void onPreExecute() {

            frame_loading.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... arg0) {

            // Runs off the UI thread; a failed request yields null, which f_LoginResult treats as
            // an empty error_code.
            m_GetExecuteText = HttpManager.getDataPost(m_Url, m_HashMap);

            return m_GetExecuteText;

        }
        @Override
        protected void onPostExecute(String result) {
            tasks.remove(this);

            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);

                f_LoginResult(result);




            }

        }

    }



    /**
     * Task that shows the loading frame and a message, returns an empty string from the background
     * step and passes it to f_LoginResult.
     */
    class f_CheckLoginStatus extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {

            frame_loading.setVisibility(View.VISIBLE);

            Toast.makeText(GoogleActivity.this, "Start Task onPreExecute", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected String doInBackground(String... params) {

            // The empty string fails JSON parsing in f_LoginResult, which leads to the failure
            // message and closing the activity.
            return "";



        }
        @Override
        protected void onPostExecute(String result) {
            tasks.remove(this);

            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);

                f_LoginResult(result);



            }


        }
    }


}
