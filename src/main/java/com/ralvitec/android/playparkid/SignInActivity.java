/*
 * Runs a Google sign-in as soon as the activity opens and forwards the account to a login
 * endpoint, handing the server's JSON reply to a Unity scene. onCreate copies launch settings from
 * intent extras into static fields, picks the themed layout, and ends with configureGoogleSignIn,
 * which opens the Google account chooser. onActivityResult passes the outcome through
 * handleSignInResult to updateUI, which builds a checksummed parameter map and posts it on an
 * AsyncTask whose onPostExecute calls f_LoginResult on the main thread. f_LoginResult signs out of
 * Google, then sends the reply to Unity and closes, writes it to a file, or shows a retry panel. A
 * failed or cancelled sign-in closes the activity without contacting the server.
 */
package com.ralvitec.android.playparkid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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

public class SignInActivity extends Activity {

    String URLPath, DataPack;
    RelativeLayout activity_log_in;
    private RelativeLayout process_cancel, process_fail;
    TextView lbl_URLCheck;
    ImageView border_email, border_phone, border_password, mainBackground, headerimg, img_Icon_Email, img_Icon_Password, img_Icon_Phone;
    TextView lbl_login_type_email, lbl_login_type_phone, lbl_split_panel;

    Button btn_LoginPlayID, btn_GuestDelete, btn_ShowData, btn_ChangeLanguage, btn_AlertClose, btn_Back, btn_ChangeTheme;
    Button custom_fb, custom_gg;
    TextView lbl_AlertDetail, btn_SignUp, btn_ForgotPassword;
    RelativeLayout frame_AlertPopup;
    ProgressBar pg_Loading_Login;
    EditText txt_Email, txt_Password, txt_Phone;
    boolean isRalviTecLoggedIn, isLoginEmailType;
    FrameLayout fl_email_input, fl_phone_input;
    ImageView img_typelogin, img_loading_lock, img_flag_close;
    TextView lbl_login_alert, btn_LoginGuest;
    boolean isGuestLoggedIn;
    RelativeLayout frame_flag, frame_loading, process_done;
    String m_flag_buffer;
    /**
     * Points at the most recently created instance; onCreate assigns it right after the layout is
     * set.
     */
    public static SignInActivity signinActivity;
    public static boolean isStart = false;
    /**
     * Because these settings are static they outlive the instance, so a launch without extras
     * reuses the values from an earlier launch; onCreate needs m_theme and m_serverType to be
     * non-null by the time it reads them.
     */
    public static String m_partnerCode = null, m_serviceID = null, m_secretKey = null, m_theme = null, m_OrientationPrefix = null, m_ThemeColor = null, m_serverType = null, m_sceneName = null, m_action = null;
    /**
     * m_GetExecuteText holds the raw response of the latest request and is written on the
     * AsyncTask background thread; m_ThemePrefix is either "l" or "d".
     */
    public static String m_GetExecuteText = null, m_ThemePrefix = null;
    public String m_image64;
    /**
     * Each onPostExecute removes its own task from this list and goes on to f_LoginResult only
     * when the list is then empty.
     */
    List<f_TaskInstantiate_Post> tasks;
    ImageView btn_LoginPlayID_BG;
    private Button close_btn;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult so onActivityResult can pick out the sign-in
     * result from other results.
     */
    private int RC_SIGN_IN = 777; // can be anything
    /**
     * Starts true and is set to false when sign-in yields no account, and back to true on a login
     * reply with error_code "0".
     */
    private boolean isGGLoggedIn = true;
    /**
     * Saved in updateUI so f_LoginResult can attach the same app key to the server reply it
     * forwards to Unity.
     */
    private String ms_appKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the static settings keep whatever an earlier launch stored.
        Bundle bundle_packet = getIntent().getExtras();
        if (bundle_packet != null) {

            m_partnerCode = bundle_packet.getString("md_partnerCode");
            m_serviceID = bundle_packet.getString("md_serviceID");
            m_secretKey = bundle_packet.getString("md_secretKey");
            m_theme = bundle_packet.getString("md_theme");
            m_image64 = bundle_packet.getString("md_image64");
            m_sceneName = bundle_packet.getString("md_scenename");
            m_serverType = bundle_packet.getString("md_serverType");
            m_action = bundle_packet.getString("md_action");


        }

        // Any theme other than "Light", including a differently cased "light", selects the dark
        // prefix "d".
        if (m_theme.equals("Light"))
            m_ThemePrefix = "l";
        else
            m_ThemePrefix = "d";

        // The layout is looked up by name, so "Light" resolves to activity_log_in_l and every
        // other theme to activity_log_in_d; both layouts must contain the view ids used below.
        setContentView(getResources().getIdentifier("layout/activity_log_in_" + m_ThemePrefix, "layout", getPackageName()));

        SignInActivity.signinActivity = this;
        activity_log_in = (RelativeLayout) findViewById(getResources().getIdentifier("layout/activity_log_in_" + m_ThemePrefix, "layout", getPackageName()));

        Tools.loadLocale(this);

        mainBackground = (ImageView) findViewById(R.id.mainBackground);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);


        // Only the exact string "Live" picks the live base address; any other server type uses the
        // second host, and every request path is appended to this base.
        if (m_serverType.equals("Live")) {
            URLPath = "https://api-live.example/";
        } else {
            URLPath = "http://203.0.113.10/";
        }

        Log.d("TriGun", "Server Url :" + URLPath);

        DataPack = "";
        tasks = new ArrayList<>();
        final String action = m_action;


        btn_ShowData = (Button) findViewById(R.id.btn_ShowData);

        btn_SignUp = (TextView) findViewById(R.id.btn_SignUp);
        btn_ForgotPassword = (TextView) findViewById(R.id.btn_ForgotPassword);

        btn_Back = (Button) findViewById(R.id.btn_Back);


        btn_LoginPlayID = (Button) findViewById(R.id.btn_LoginPlayID);
        btn_LoginPlayID_BG = (ImageView) findViewById(R.id.btn_LoginPlayID_BG);
        frame_loading = (RelativeLayout) findViewById(R.id.frame_loading);
        process_done = (RelativeLayout) findViewById(R.id.process_done);
        process_fail = (RelativeLayout) findViewById(R.id.process_fail);
        img_loading_lock = (ImageView) findViewById(R.id.img_loading_lock);
        pg_Loading_Login = (ProgressBar) findViewById(R.id.pg_Loading_Login);

        txt_Email = (EditText) findViewById(R.id.txt_Email);
        txt_Phone = (EditText) findViewById(R.id.txt_Phone);
        txt_Password = (EditText) findViewById(R.id.txt_Password);

        border_email = (ImageView) findViewById(R.id.border_email);
        border_phone = (ImageView) findViewById(R.id.border_phone);
        border_password = (ImageView) findViewById(R.id.border_password);

        lbl_split_panel = (TextView) findViewById(R.id.lbl_split_panel);
        headerimg = (ImageView) findViewById(R.id.headerimg);
        img_Icon_Email = (ImageView) findViewById(R.id.img_Icon_Email);
        img_Icon_Phone = (ImageView) findViewById(R.id.img_Icon_Phone);
        img_Icon_Password = (ImageView) findViewById(R.id.img_Icon_Password);

        // The failure panel starts hidden; f_LoginResult shows it when the reply cannot be parsed,
        // and a tap anywhere on it restarts the Google sign-in.
        process_fail.setVisibility(View.GONE);
        process_fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f_GoogleLogin();
            }
        });
        frame_AlertPopup = (RelativeLayout) findViewById(R.id.frame_AlertPopup);

        btn_AlertClose = (Button) findViewById(R.id.btn_AlertClose);
        lbl_AlertDetail = (TextView) findViewById(R.id.lbl_AlertDetail);


        // Recorded once here and kept current by onConfigurationChanged; square or undefined
        // orientations fall into the landscape prefix.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_OrientationPrefix = "p";
        } else {
            m_OrientationPrefix = "l";
        }

        m_ThemeColor = "Light";


        // close_btn and the first btn_Back lookup refer to the same view, so this listener
        // replaces the one-time lookup above.
        close_btn = (Button) findViewById(R.id.btn_Back);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.this.finish();
            }
        });

        // btn_Back is reassigned to the close button on the failure panel, so after this the field
        // no longer refers to the header back button.
        btn_Back = (Button) findViewById(R.id.fail_btn_Close);
        btn_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.this.finish();
            }
        });


        // Swallows taps while the loading overlay is shown
        img_loading_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Hidden here, then shown again by configureGoogleSignIn on the next call, which leaves
        // the overlay up while the account chooser is open.
        frame_loading.setVisibility(View.GONE);

        Log.d("TriGun", "Finnish On Create!");
        // Sign-in starts immediately, so everything this flow touches (frame_loading,
        // process_done, process_fail) must already be bound above.
        configureGoogleSignIn();
        debugHashKey();
    }


    private void configureGoogleSignIn() {
        // requestEmail makes the account carry an email address, which updateUI sends as the email
        // parameter and folds into the checksum.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Log.d("TriGun", "configureGoogleSignIn finnish!");
        // The loading overlay, with img_loading_lock swallowing taps, stays up until
        // onActivityResult hides it.
        frame_loading.setVisibility(View.VISIBLE);
        process_done.setVisibility(View.GONE);
        f_GoogleLogin();
    }


    /**
     * Also reached from a tap on the failure panel, so a retry reuses the client built in
     * configureGoogleSignIn; that method must run first or mGoogleSignInClient is null.
     */
    private void f_GoogleLogin() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
        Log.d("TriGun", "f_GoogleLogin Start!");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are ignored, leaving the overlay as it was.
        if (requestCode == RC_SIGN_IN) {
            frame_loading.setVisibility(View.GONE);
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
            Log.d("TriGun", "GoogleSignInAccount!");
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // A cancelled chooser or any sign-in failure surfaces as ApiException here and ends in
            // updateUI(null), which closes the activity.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            updateUI(account);
            Log.d("TriGun", "GoogleSignInAccount handleSignInResult Success");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            updateUI(null);
            Log.d("TriGun", "GoogleSignInAccount handleSignInResult ApiException Error : " + e);
        }
    }

    /**
     * Sign-out completes asynchronously; on success updateUI(null) runs, which hides the overlay
     * and finishes the activity.
     */
    private void f_GoogleLogOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("TriGun", "Call f_GoogleLogin Signout! ");
                        if (task.isSuccessful()) {
                            // update UI.

                            updateUI(null);
                        }
                    }
                });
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
        // Only the stored prefix changes; the layout is not re-inflated here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_OrientationPrefix = "l";
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_OrientationPrefix = "p";
        }
    }

    /**
     * A non-null account starts the server login; null marks sign-in as failed and closes the
     * activity.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            Log.d("TriGun", "updateUI account : " + account);
            Calendar calendar = Calendar.getInstance();
            // Month-day-year with a 12-hour clock and AM/PM marker in English, so the text does
            // not vary with the device locale; the same string is the login date and a suffix of
            // the token and app key.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.ENGLISH);
            String strDate = simpleDateFormat.format(calendar.getTime());
            String uuid = UniqueID.getDeviceId(this);

            String ggID = account.getId();
            String ggEmail = account.getEmail();
            String ggName = account.getDisplayName();
            String ggGivenName = account.getGivenName();
            String ggFamilyName = account.getFamilyName();
            String ggLinkGranP = "No Link grant Permission";
            String ggPictureURL = String.valueOf(account.getPhotoUrl());
            String ggMobile = "0";
            String ggMobileCountry = "TH";
            String ggMobileStatus = "0";
            // Built from the account's string form, "@", the device id and the timestamp, so two
            // logins differ when the formatted second differs.
            String ggAccessToken = account.getAccount() + "@" + uuid + strDate;
            String ggIPAddress = "127.0.0.1";
            String ggLoginDate = strDate;
            String ggGameID = m_serviceID;
            // The master id is the Google account id behind the fixed prefix "INGG.".
            String ggMasterID = "INGG." + account.getId();
            String ggAppKey = uuid + strDate;
            // MD5 of the parameter values joined by ":" in the same order as the map below, with
            // the literal "0" for verified_email and "0:TH" for gender and locale; the secret key
            // is appended to the app key with no separator, so any change to a field, its order or
            // its value must be mirrored in the params.
            String ggKey = Tools.f_MD5Hash(ggID + ":" + ggEmail + ":0" + ":" + ggName + ":" + ggGivenName + ":" + ggFamilyName + ":" + ggLinkGranP + ":" + ggPictureURL + ":" + "0:TH:" + ggMobile + ":" + ggMobileCountry + ":" + ggMobileStatus + ":" + ggAccessToken + ":" + ggIPAddress + ":" + ggLoginDate + ":" + ggGameID + ":" + ggMasterID + ":" + ggAppKey + m_secretKey);

            // The map carries the same values that went into the checksum; verified_email, gender,
            // locale and the mobile fields are sent as fixed values.
            HashMap<String, String> params = new HashMap<>();
            params.put("ggID", ggID);
            params.put("email", ggEmail);
            params.put("verified_email", "0");
            params.put("name", ggName);
            params.put("given_name", ggGivenName);
            params.put("family_name", ggFamilyName);
            params.put("link", ggLinkGranP);
            params.put("picture", ggPictureURL);
            params.put("gender", "0");
            params.put("locale", "TH");
            params.put("mobile", "0");
            params.put("mobile_country", "TH");
            params.put("mobile_status", "0");
            params.put("access_token", ggAccessToken);
            params.put("ip_address", ggIPAddress);
            params.put("login_date", ggLoginDate);
            params.put("gameid", ggGameID);
            params.put("masterid", ggMasterID);
            params.put("appkey", ggAppKey);
            params.put("key", ggKey);
            ms_appKey = ggAppKey;

            // The endpoint path is appended to URLPath; the reply comes back through
            // f_TaskInstantiate_Post into f_LoginResult.
            f_SendLogin("PlayMobileLogin/CheckSumGGLogin.ashx", params);

        } else {
            // Hiding the overlay before finish clears the loading state if the activity does not
            // close immediately.
            isGGLoggedIn = false;
            frame_loading.setVisibility(View.GONE);
            Log.d("TriGun", " Google not Login");
            this.finish();
        }
    }



    void f_InitializeUI() {
        mainBackground.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + "_bgmaincolor", "drawable", getPackageName()));


    }

    /**
     * Only forwards to requestData_Post with the base address prefixed, e.g. a path "x.ashx"
     * becomes URLPath + "x.ashx".
     */
    void f_SendLogin(String url, HashMap hashmap) {


        requestData_Post(URLPath + url, hashmap);

    }

    void f_Quit() {
        this.finish();
    }

    /**
     * error_code starts as "" and keeps it if the reply is not JSON or has no error_code, which
     * selects the retry panel below; e.g. the "" returned by f_CheckLoginStatus fails to parse and
     * lands there.
     */
    void f_LoginResult(String result) {


        String error_code = "";
        try {
            // The reply is parsed twice: once for the code, then again to add appKey and
            // isGuest="false" before it is reserialized into result.
            error_code = new JSONObject(result).getString("error_code");
            JSONObject jsonObj = new JSONObject(result);
            jsonObj.put("appKey",ms_appKey);
            jsonObj.put("isGuest","false");
            result = jsonObj.toString();

            // Google sign-out runs for every parseable reply, whatever its code; an unparseable
            // reply skips it.
            f_GoogleLogOut();


        } catch (Exception e) {
            Log.d("TriGun", "Exception with : " + e);
        }


        switch (error_code) {

            // Only "0" forwards the reply to Unity and closes the activity; the file-writing codes
            // leave it open.
            case "0":

                // Calls the method googleLoginCallBack on the Unity object named "PlaypassSDK"
                // with the augmented JSON, which includes appKey and isGuest.
                UnityPlayer.UnitySendMessage("PlaypassSDK", "googleLoginCallBack", result);
                    MainActivity.isLogined = true;
                isGGLoggedIn = true;
                    process_fail.setVisibility(View.GONE);
                    process_done.setVisibility(View.VISIBLE);
                        Toast.makeText(this, "Login Successfully", Toast.LENGTH_SHORT).show();
                // onBackPressed is overridden to call finish, so this closes the activity.
                this.onBackPressed();

                break;
            case "20003" :
                break;
            // Codes "100", "200" and "201" store the augmented reply through Tools.writeToFile and
            // only differ in the flag they set.
            case "100" :
                Tools.writeToFile(result, this);
                isRalviTecLoggedIn = true;
                break;
            case "200" :
                Tools.writeToFile(result, this);
                isGuestLoggedIn = true;
                break;
            case "201" :
                Tools.writeToFile(result, this);
                isGuestLoggedIn = false;
                break;
            case "" :
                process_fail.setVisibility(View.VISIBLE);
                process_done.setVisibility(View.GONE);
                break;
            default:
                break;

        }

    }

    /**
     * GET variant: f_TaskInstantiate fetches the uri and passes the body to f_LoginResult.
     */
    void requestData(String uri) {
        new f_TaskInstantiate().execute(uri);
    }

    /**
     * Each call creates a new task, since an AsyncTask instance can be executed only once.
     */
    void requestData_Post(String uri, HashMap params) {
        new f_TaskInstantiate_Post(uri, params).execute();
    }

    /**
     * f_CheckLoginStatus returns "" from the background, so its completion always ends in the
     * retry panel of f_LoginResult.
     */
    void f_AT_CheckLogin(String uri) {
        new f_CheckLoginStatus().execute(uri);
    }

    /**
     * Finishes directly instead of calling super, so the back key always closes this activity.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }


    ///////////////////////////////////// Asynctask on background///////////////////////
    class f_CheckLoginStatus extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            frame_loading.setVisibility(View.VISIBLE);
        }

        /**
         * Performs no request and returns an empty string, which f_LoginResult treats as an
         * unparseable reply.
         */
        protected String doInBackground(String... key) {

            return "";
        }

        protected void onPostExecute(String result) {
            tasks.remove(this);
            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);
                f_LoginResult(result);
            }
        }
    }

    class g_CheckLoginStatus extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            frame_loading.setVisibility(View.VISIBLE);
        }

        /**
         * Identical to f_CheckLoginStatus: returns "" and so leads to the retry panel.
         */
        protected String doInBackground(String... key) {

            return "";

        }

        protected void onPostExecute(String result) {
            tasks.remove(this);
            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);
                f_LoginResult(result);
            }
        }
    }

    /**
     * Carries the URL and parameter map in fields because execute is called with no arguments.
     */
    class f_TaskInstantiate_Post extends AsyncTask<String, Integer, String> {

        private String m_Url;
        private HashMap m_HashMap;

        public f_TaskInstantiate_Post(String url, HashMap<String, String> _hashmap) {
            m_Url = url;
            m_HashMap = _hashmap;
        }

        protected void onPreExecute() {
            frame_loading.setVisibility(View.VISIBLE);
        }

        /**
         * The arguments are unused; the request goes to m_Url with m_HashMap as POST data via
         * HttpManager.getDataPost.
         */
        protected String doInBackground(String... aa) {
            String result = HttpManager.getDataPost(m_Url, m_HashMap);
            // Written from the background thread before onPostExecute runs on the main thread.
            m_GetExecuteText = result;

            return result;
        }

        /**
         * Runs on the main thread, so hiding the overlay and updating views in f_LoginResult
         * happen on the UI thread.
         */
        protected void onPostExecute(String result) {
            tasks.remove(this);
            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);
                f_LoginResult(result);
            }
            Log.d("TriGun", "onPreExecute String :" + result);

        }
    }

    class f_TaskInstantiate extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            frame_loading.setVisibility(View.VISIBLE);
        }

        /**
         * Uses only the first argument as the URL, so execute must be given at least one string.
         */
        protected String doInBackground(String... key) {
            String result = HttpManager.getData(key[0]);
            m_GetExecuteText = result;

            return result;
        }

        protected void onPostExecute(String result) {

            tasks.remove(this);
            if (tasks.size() == 0) {
                frame_loading.setVisibility(View.GONE);
                f_LoginResult(result);
            }
        }
    }
    /**
     * Reads the signing certificates of the named package and feeds each one into a fresh SHA
     * digest; a missing package or missing algorithm is caught and ignored, so the call never
     * throws these.
     */
    private void debugHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.ralvitec.playpass", PackageManager.GET_SIGNATURES);

            // A new MessageDigest per signature keeps each certificate's digest separate.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
    void f_AlertMessage(String text)
    {
    }
}
