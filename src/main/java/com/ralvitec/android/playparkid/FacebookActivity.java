/*
 * Completes a Facebook-based sign-in against a backend. onCreate copies the app settings and
 * Facebook profile fields from the Intent extras into static fields, picks a themed layout and a
 * base URL, then calls f_facebookLogin. That method builds a form map plus a hashed key, and
 * f_SendLogin hands it to an AsyncTask that posts it off the UI thread through HttpManager. When
 * the task ends, onPostExecute hides the loading frame and passes the response to f_LoginResult,
 * which reads error_code, tells Unity on success and shows the done or fail panel. The fields are
 * public and static, so they keep their values after this activity finishes.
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
import android.widget.Button;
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
 * Activity driving one sign-in round trip; the fd_ fields carry the Facebook profile and the m_
 * fields the app settings, both filled from Intent extras in onCreate.
 */
public class FacebookActivity  extends Activity {
    private boolean isGGLoggedIn = true;
    /**
     * Set to this in onCreate, so it refers to the most recently created instance, even after that
     * instance has finished.
     */
    public static FacebookActivity facebookActivity;
    private Button btn_Back;
    private Button btn_Close;
    public static String fd_FBID;
    public static String fd_FBToken;
    public static String fd_name;
    public static String fd_firstName;
    public static String fd_lastName;
    public static String fd_link;
    public static String fd_birthday;
    public static String fd_gender;
    public static String fd_email;
    public static String fd_timezone;
    public static String fd_locale;
    public static String fd_verify;
    public static String fd_ipAddress;
    public static boolean isStart;
    RelativeLayout frame_loading;
    public static String m_partnerCode;
    public static String m_serviceID;
    public static String m_secretKey;
    public static String m_theme;
    public static String m_sceneName;
    public static String m_serverType;
    public static String m_action;
    public static String m_ThemeColor;
    public static String g_ipAddress;

    /**
     * Either "l" for the Light theme or "d" for any other value; appended to layout names, giving
     * for example activity_face_l.
     */
    public static String m_ThemePrefix;

    boolean isGuestLoggedIn;
    boolean isRalviTecLoggedIn;
    private RelativeLayout process_done;
    private RelativeLayout process_fail;
    /**
     * Orientation tag, "p" or "l", set in onCreate and updated in onConfigurationChanged.
     */
    public static String m_OrientationPrefix;
    boolean isIsStart;
    ImageView mainBackground;
    /**
     * Base URL chosen from m_serverType; f_SendLogin appends the endpoint path to it.
     */
    String URLPath;
    /**
     * Last raw response text, written on the worker thread of whichever request task ran last; it
     * starts as "App Start".
     */
    public static String m_GetExecuteText;
    /**
     * appKey sent with the last login request; f_LoginResult copies it into the response JSON.
     */
    private String ms_appKey;
    RelativeLayout activity_autologin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Pulling the data from Intent
        Bundle extras = getIntent().getExtras();
        // Without extras the static fields keep whatever values an earlier launch left in them.
        if (extras != null) {
            m_partnerCode = extras.getString("md_partnerCode");
            m_serviceID = extras.getString("md_serviceID");
            m_secretKey = extras.getString("md_secretKey");
            m_theme =  extras.getString("md_theme");
            m_sceneName =  extras.getString("md_scenename");
            m_serverType = extras.getString("md_serverType");
            m_action =  extras.getString("md_action");

            fd_FBID = extras.getString("f_FBID");
            fd_FBToken = extras.getString("f_FBToken");
            fd_name = extras.getString("f_name");
            fd_firstName = extras.getString("f_firstName");
            fd_lastName = extras.getString("f_lastName");
            fd_link = extras.getString("f_link");
            fd_birthday = extras.getString("f_birthday");
            fd_gender = extras.getString("f_gender");
            fd_email = extras.getString("f_email");
            fd_timezone = extras.getString("f_timezone");
            fd_locale = extras.getString("f_locale");
            fd_verify = extras.getString("f_verify");
            fd_ipAddress = extras.getString("f_ipAddress");
        }

        isGGLoggedIn = false;

        // Exact, case-sensitive match: "Light" gives prefix "l", while "light" or "Dark" give "d".
        if(m_theme.equals("Light"))
            m_ThemePrefix = "l";
        else
            m_ThemePrefix = "d";

        // Resolves the layout by name at run time, so prefix "l" looks up activity_face_l;
        // setContentView has to run before the findViewById calls below.
        setContentView(getResources().getIdentifier("layout/activity_face_" + m_ThemePrefix, "layout", getPackageName()));
        facebookActivity = this;

        activity_autologin = (RelativeLayout) findViewById(getResources().getIdentifier("layout/activity_face_" + m_ThemePrefix, "layout", getPackageName()));

        Tools.loadLocale(this);

        mainBackground = (ImageView) findViewById(R.id.mainBackground);
        frame_loading = (RelativeLayout) findViewById(R.id.frame_loading);
        process_done = (RelativeLayout)findViewById(R.id.process_done);
        process_fail = (RelativeLayout)findViewById(R.id.process_fail);

        btn_Back    = (Button) findViewById(R.id.btn_Back);
        // Back and Close both just finish the activity without sending anything.
        btn_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_Close    = (Button) findViewById(R.id.btn_Close);
        btn_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //Hide the notification bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Only the exact string "Live" selects the production base URL; any other value selects
        // the other host.
        if(m_serverType.equals("Live"))
            URLPath = "https://api.example/";
        else
            URLPath = "http://203.0.113.10/";

        // The task list starts empty each time the activity is created.
        tasks = new ArrayList<f_TaskInstantiate_Post>(); m_GetExecuteText = "App Start";

        //Set orientation for responsiveness purpose
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            m_OrientationPrefix = "p";
        else
            m_OrientationPrefix = "l";

        //Set Unity Theme Color
        if(m_ThemeColor == null)
        {
            // The default applies only while the field is null; because it is static, a value set
            // earlier survives into later launches.
            m_ThemeColor = "Light";   //Default to Light
        }

        ActivityController.themeData.f_SetTextColor(m_ThemeColor);

        // The request starts at once, with no user action between opening the screen and sending
        // the login.
        f_facebookLogin();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any other orientation value leaves the prefix unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            m_OrientationPrefix = "l";
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            m_OrientationPrefix = "p";
        }
    }



    void f_SendLogin(String URL, HashMap<String, String> hm)
    {
        // URL is a relative endpoint joined to URLPath with no slash added, so URLPath must end in
        // one.
        requestData_Post(URLPath + URL, hm);
    }


    /**
     * Runs on the UI thread from onPostExecute. Parses the response, reads error_code and adds
     * appKey and isGuest="false" before serialising it again; if parsing fails or error_code is
     * absent, resultCode stays "" and Data is left as received, which leads to the
     * unexpected-result branch.
     */
    void f_LoginResult(String Data)
    {
        String resultCode = "";
        try
        {
            //Convert String to JSON Object
            JSONObject jObject = new JSONObject(Data);

            //Access to the Value of its respective keys
            resultCode = jObject.getString("error_code");

            //Put new Value to JSON Object
            jObject.put("appKey" , ms_appKey);
            jObject.put("isGuest", "false");

            //overwrite the origin Data
            Data = jObject.toString();
        }
        catch (Exception ex)
        {
            Log.d("TriGun", "Exception with : " + ex);
        }

        // Shown for every response, including codes with no case below, which change nothing else.
        Toast.makeText(this, "Result code : " + resultCode, Toast.LENGTH_LONG).show();

        switch (resultCode)
        {
            // Success: Unity receives the enriched JSON through the PlaypassSDK object's
            // facebookLoginCallBack method, the shared MainActivity.isLogined flag is set and the
            // activity closes.
            case "0":
                UnityPlayer.UnitySendMessage("PlaypassSDK", "facebookLoginCallBack", Data);

                isGuestLoggedIn = false;

                Toast.makeText(this, "Facebook Login Success", Toast.LENGTH_LONG).show();

                MainActivity.isLogined = true;
                frame_loading.setVisibility(View.GONE);
                process_done.setVisibility(View.VISIBLE);

                onBackPressed();

                break;

            //UnExpected Return Result
            case "":
                // Reached for an unparsable response or one without error_code; the screen closes
                // without notifying Unity.
                Toast.makeText(this, "Authentication failed with unexpected result.", Toast.LENGTH_LONG).show();
                onBackPressed();
                break;

            case "40000":
                // Shows the failure panel but leaves the activity open for Back or Close.
                process_fail.setVisibility(View.VISIBLE);
                break;

            // Handled the same way as 20003: a toast naming the code, then the fail panel.
            case "20901":
                Toast.makeText(this, "Authentication failed , please try again later. (" + resultCode + ")", Toast.LENGTH_LONG).show();
                frame_loading.setVisibility(View.GONE);
                process_fail.setVisibility(View.VISIBLE);
                break;
            case "20003":
                Toast.makeText(this, "Authentication failed , please try again later. (" + resultCode + ")", Toast.LENGTH_LONG).show();
                frame_loading.setVisibility(View.GONE);
                process_fail.setVisibility(View.VISIBLE);
                break;

            // Codes 100, 200 and 201 store the enriched response with Tools.writeToFile and only
            // update the login flags; the activity stays open, and onPostExecute has already
            // hidden the loading frame.
            case "100":
            {
                Tools.writeToFile(Data, this);
                isRalviTecLoggedIn = true;
            }
            break;

            case "200":
            {
                //Guest Login
                Tools.writeToFile(Data, this);
                isGuestLoggedIn = true;
            }
            break;

            case "201":
            {
                Tools.writeToFile(Data, this);
                isGuestLoggedIn = false;
            }
            break;
        }
    }


    //Async task
    List<f_TaskInstantiate_Post> tasks;
    /**
     * Starts a GET request whose response also ends up in f_LoginResult.
     */
    void requestData(String URL) {
        new f_TaskInstantiate().execute(URL);
    }
    void requestData_Post(String URL, HashMap<String, String> hm) {
        // Each call creates a fresh task, because an AsyncTask instance can run only once.
        new f_TaskInstantiate_Post(URL, hm).execute();
    }
    class f_TaskInstantiate extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            frame_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            // Runs on a worker thread, so it must not touch views; the response text is returned
            // to onPostExecute.
            m_GetExecuteText = HttpManager.getData(uri[0]);
            return m_GetExecuteText;
        }
        @Override
        protected void onPostExecute(String result) {
            // Back on the UI thread, the task removes itself from tasks, and the response is
            // processed only when no tracked task remains, so several tracked parallel requests
            // would produce a single f_LoginResult call.
            tasks.remove(this);
            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);

                f_LoginResult(result);
            }
        }
    }
    class f_TaskInstantiate_Post extends AsyncTask<String, Integer, String> {
        private String m_Url;
        /**
         * Raw HashMap holding the form fields passed to HttpManager.getDataPost.
         */
        private HashMap m_HashMap;
        /**
         * Captures the full URL and form map here, because execute is called with no arguments and
         * doInBackground ignores its varargs.
         */
        public f_TaskInstantiate_Post(String URL, HashMap<String, String> hm)
        {
            m_Url = URL;
            m_HashMap = hm;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            frame_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Posts the form map to m_Url on a worker thread.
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
     * Shows the loading frame, then builds the login form from the static Facebook fields and
     * posts it; the response arrives later in f_LoginResult.
     */
    void f_facebookLogin() {
        frame_loading.setVisibility(View.VISIBLE);
        process_done.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        // English locale and a 12-hour clock with AM/PM, for example 03:05:09 PM, so the key text
        // does not vary with the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.ENGLISH);
        String loginDate = simpleDateFormat.format(calendar.getTime());

        String deviceID = UniqueID.getDeviceId(this);

        String facebook_fbid = fd_FBID;
        String facebook_fb_token = fd_FBToken;
        String facebook_name = fd_name;
        String facebook_firstname = fd_firstName;
        String facebook_lastname = fd_lastName;
        String facebook_link = fd_link;
        String facebook_birthday = fd_birthday;
        String facebook_gender = fd_gender;
        String facebook_email = fd_email;
        String facebook_timezone = fd_timezone;
        String facebook_locale = fd_locale;
        String facebook_verify = fd_verify;
        String facebook_ip = fd_ipAddress;

        // Device ID followed directly by the formatted time; it is sent as appkey and kept in
        // ms_appKey.
        String appKey = deviceID+loginDate;

        String serviceID = m_serviceID;
        // Prefixes the Facebook ID, so fbid "123" gives "INFB.123".
        String masterid = "INFB." + facebook_fbid;

        // Joins the fields in this fixed order with ":" separators, except that m_secretKey is
        // appended to appKey with no separator; a null field becomes the text "null". Any change
        // to the order or separators changes keydata for the same inputs.
        String keyString = facebook_fbid+":"+facebook_name+":"+facebook_firstname+":"+facebook_lastname+":"+
                facebook_link+":"+facebook_birthday+":"+facebook_gender+":"+facebook_email+":"+facebook_timezone+
                ":"+facebook_locale+":"+facebook_verify+":"+facebook_ip+":"+serviceID+":"+masterid+":"+appKey+m_secretKey;
        // The secret key is not sent itself; only this hash of the joined string goes out as key.
        String keydata = Tools.f_MD5Hash(keyString);

        // POST request To Ralvitec login Request
        //Set data to pass to the server
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("fbid", facebook_fbid);
        // FBToken is sent in the form but is not part of keyString.
        hm.put("FBToken", facebook_fb_token);
        hm.put("name", facebook_name);
        hm.put("firstname", facebook_firstname);
        hm.put("lastname" , facebook_lastname);
        hm.put("link", facebook_link);
        hm.put("birthday", facebook_birthday);
        hm.put("gender", facebook_gender);
        hm.put("email", facebook_email);
        hm.put("timezone", facebook_timezone);
        hm.put("locale", facebook_locale);
        hm.put("verify", facebook_verify);
        hm.put("ip", facebook_ip);

        hm.put("gameid", serviceID);
        hm.put("masterid", masterid);
        hm.put("appkey", appKey);
        hm.put("key", keydata);

        //Set For later Access
        ms_appKey = appKey;

        f_SendLogin("PlayMobileLogin/CheckSumFBLogin.ashx", hm);
    }


    void f_AT_CheckLogin(String URL)
    {
       new f_CheckLoginStatus().execute(URL);
    }

    /**
     * Its background step does no work and returns "", which f_LoginResult treats as an unexpected
     * result.
     */
    class f_CheckLoginStatus extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            frame_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            tasks.remove(this);
            if (tasks.size() == 0) {
                f_LoginResult(result);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Closes the activity directly; f_LoginResult calls this after a success and after an
        // unexpected result.
        finish();
    }


    /**
     * Reads the signing certificates of a fixed package and feeds each one into a SHA digest; a
     * missing package or algorithm is silently ignored.
     */
    private void debugHashKey()
    {
        try {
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
}
