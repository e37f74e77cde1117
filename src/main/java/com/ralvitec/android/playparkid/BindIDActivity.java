/*
 * Shows a screen that binds an existing account, entered as an e-mail or phone number plus a
 * password, to the current device and game session. It then reports the outcome back to the Unity
 * player. onCreate reads the launch extras into static fields and builds theme and orientation
 * prefixes that pick every drawable by name. It then wires the buttons, the country-flag picker
 * and the e-mail/phone tabs. Pressing bind runs f_OnClickRalviTecBindID, which validates input,
 * builds a hashed, signed parameter map and posts it through f_TaskInstantiate_Post on a
 * background thread. The response comes back on the UI thread to f_BindIDResult, which maps the
 * server's error_code to an alert, or on code "0" notifies Unity and closes the screen.
 */
package com.ralvitec.android.playparkid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Activity holding all view references as fields so the validation, alert and theme methods can
 * restyle them after onCreate has looked them up.
 */
public class BindIDActivity extends Activity {

    /**
     * Assigned an empty string in onCreate; not read in the methods below.
     */
    String DataPack;
    /**
     * Base address of the bind service, chosen in onCreate from m_serverType; f_SendBindID appends
     * the service path to it.
     */
    String URLPath;

    public String m_image64;

    /**
     * Static, so these launch values are shared by every instance and are overwritten each time
     * onCreate reads a new set of extras.
     */
    public static String m_partnerCode, m_serviceID, m_secretKey;

    /**
     * m_ThemePrefix and m_OrientationPrefix are single letters joined in front of drawable names,
     * e.g. "d" + "p" + "_border_normal" gives dp_border_normal for a dark theme in portrait.
     */
    public static String m_sceneName, m_theme, m_ThemePrefix, m_OrientationPrefix, m_ThemeColor, m_GetExecuteText, m_serverType, m_inmd;

    public static boolean isStart = false;

    /**
     * False means phone mode, so the screen opens on the phone tab; f_ChangeTypeLogin is the only
     * method that flips it.
     */
    boolean isBindIDEmailType = false;

    RelativeLayout activity_bind_id;
    RelativeLayout frame_loading;

    /**
     * Pending request tasks; onPostExecute removes itself from this list and handles the response
     * only when the list is then empty.
     */
    List<f_TaskInstantiate_Post> tasks;

    ImageView mainBackground, btn_bindid_type_email, btn_bindid_type_phone, border_email, border_phone, border_password;
    ImageView btn_CancleBindPlayID_BG, btn_BindPlayID_BG, img_typebindid;

    Button btn_BindPlayID, btn_CancleBindPlayID, btn_AlertClose, btn_Back;

    TextView btn_SignUp, btn_ForgotPassword;

    ImageView headerimg, img_Icon_Email, img_Icon_Phone, img_Icon_Password;

    ImageView img_Icon_Flag, img_flag_close, img_Icon_FlagSelect;
    /**
     * First comma-separated field of the chosen country entry; starts as "66" to match the flag_th
     * image set in onCreate.
     */
    String m_flag_buffer;

    EditText txt_Email, txt_Phone, txt_Password;
    TextView lbl_AlertDetail, lbl_URLCheck, lbl_DetailPage, lbl_bindid_alert, lbl_split_panel;
    TextView lbl_bindid_type_email, lbl_bindid_type_phone;

    RelativeLayout frame_AlertPopup, frame_flag;

    FrameLayout fl_bindid_type_email, fl_bindid_type_phone, fl_email_input, fl_phone_input, fl_password_input;

    /**
     * Self-reference assigned in onCreate.
     */
    BindIDActivity bindIDActivity;

    @Override
    public void onBackPressed() {
        // Closes this activity; the cancel, back, sign-up and forgot-password handlers and a
        // successful bind all end here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // m_theme and m_serverType are dereferenced below, so the launching intent must supply
        // md_theme and md_serverType.
        Bundle receivedData = getIntent().getExtras();
        if (receivedData != null) {
            m_partnerCode = receivedData.getString("md_partnerCode");
            m_serviceID = receivedData.getString("md_serviceID");
            m_secretKey = receivedData.getString("md_secretKey");
            m_theme = receivedData.getString("md_theme");
            m_inmd = receivedData.getString("md_INMD");
            m_sceneName = receivedData.getString("md_scenename");
            m_serverType = receivedData.getString("md_serverType");
        }
        // Any theme value other than "Light" is treated as "Dark", so f_ChangeTheme always
        // receives one of the two names it handles.
        m_ThemeColor = m_theme.equals("Light") ? "Light" : "Dark";
        if (m_theme.equals("Light")) {
            m_ThemePrefix = "l";
        } else {
            m_ThemePrefix = "d";
        }

        // Placeholder until the background task overwrites it with the raw server response.
        m_GetExecuteText = "App Start";

        // Orientation is sampled once here; the prefix is not recomputed later, so it reflects the
        // orientation at creation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_OrientationPrefix = "p";
        } else {
            m_OrientationPrefix = "l";
        }

        // Inflates the layout named by the theme prefix, e.g. activity_bind_id_l for the light
        // theme.
        setContentView(getResources().getIdentifier("layout/activity_bind_id_" + m_ThemePrefix, "layout", getPackageName()));

        bindIDActivity = this;
        activity_bind_id = (RelativeLayout) findViewById(getResources().getIdentifier("layout/activity_bind_id_" + m_ThemePrefix, "layout", getPackageName()));

        Tools.loadLocale(this);

        mainBackground = (ImageView) findViewById(R.id.mainBackground);

        frame_flag = (RelativeLayout) findViewById(R.id.frame_flag);

        img_Icon_Flag = (ImageView) findViewById(R.id.img_Icon_Flag);

        img_flag_close = (ImageView) findViewById(R.id.img_flag_close);

        img_Icon_FlagSelect = (ImageView) findViewById(R.id.img_Icon_FlagSelect);

        // Default selection before any list item is clicked; it pairs with the flag_th image on
        // the next line.
        m_flag_buffer = "66";
        img_Icon_Flag.setImageResource(getResources().getIdentifier("drawable/flag_th", "drawable", getPackageName()));

        // Each country entry is a comma-separated string whose first field becomes m_flag_buffer
        // and whose second field names the flag drawable.
        final String[] COUNTRIES = getResources().getStringArray(R.array.countrycodes);
        final ListView list_flag = (ListView) findViewById(R.id.list_flag);
        list_flag.setAdapter(new CountriesListAdapter(ActivityController.root, COUNTRIES));
        // Selecting a country hides the picker and close icon, then shows the matching flag.
        list_flag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                frame_flag.setVisibility(RelativeLayout.GONE);
                img_flag_close.setVisibility(RelativeLayout.GONE);
                // The second field is lowercased and prefixed with flag_, so an entry "66,TH"
                // loads drawable flag_th.
                img_Icon_Flag.setImageResource(getResources().getIdentifier("drawable/flag_" + parent.getItemAtPosition(position).toString().split(",")[1].toLowerCase(), "drawable", getPackageName()));
                m_flag_buffer = parent.getItemAtPosition(position).toString().split(",")[0];
            }
        });

        // Opening the picker only toggles visibility; the list adapter was already set above.
        img_Icon_FlagSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frame_flag.setVisibility(RelativeLayout.VISIBLE);
                img_flag_close.setVisibility(RelativeLayout.VISIBLE);
            }
        });

        img_flag_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frame_flag.setVisibility(RelativeLayout.GONE);
                img_flag_close.setVisibility(RelativeLayout.GONE);
            }
        });

        // Only the exact string "Live" selects the production address; every other server type
        // uses the alternate host.
        if (m_serverType.equals("Live")) {
            URLPath = "https://api.service.example/";
        } else {
            URLPath = "http://203.0.113.10/";
        }

        DataPack = "";
        // Starts empty; requestData_Post runs tasks without adding them here.
        tasks = new ArrayList<f_TaskInstantiate_Post>();

        btn_SignUp = (TextView) findViewById(R.id.btn_SignUp);
        btn_ForgotPassword = (TextView) findViewById(R.id.btn_ForgotPassword);
        frame_loading = (RelativeLayout) findViewById(R.id.frame_loading);
        lbl_bindid_alert = (TextView) findViewById(R.id.lbl_bindid_alert);
        img_typebindid = (ImageView) findViewById(R.id.img_typebindid);
        fl_email_input = (FrameLayout) findViewById(R.id.fl_email_input);
        fl_phone_input = (FrameLayout) findViewById(R.id.fl_phone_input);
        fl_password_input = (FrameLayout) findViewById(R.id.fl_password_input);
        fl_bindid_type_email = (FrameLayout) findViewById(R.id.fl_bindid_type_email);
        btn_bindid_type_email = (ImageView) findViewById(R.id.btn_bindid_type_email);
        lbl_bindid_type_email = (TextView) findViewById(R.id.lbl_bindid_type_email);
        fl_bindid_type_phone = (FrameLayout) findViewById(R.id.fl_bindid_type_phone);
        btn_bindid_type_phone = (ImageView) findViewById(R.id.btn_bindid_type_phone);
        lbl_bindid_type_phone = (TextView) findViewById(R.id.lbl_bindid_type_phone);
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
        frame_AlertPopup = (RelativeLayout) findViewById(R.id.frame_AlertPopup);
        btn_AlertClose = (Button) findViewById(R.id.btn_AlertClose);
        lbl_AlertDetail = (TextView) findViewById(R.id.lbl_AlertDetail);
        lbl_URLCheck = (TextView) findViewById(R.id.lbl_URLCheck);
        btn_BindPlayID = (Button) findViewById(R.id.btn_BindPlayID);
        btn_BindPlayID_BG = (ImageView) findViewById(R.id.btn_BindPlayID_BG);
        btn_CancleBindPlayID = (Button) findViewById(R.id.btn_CancleBindPlayID);
        btn_CancleBindPlayID_BG = (ImageView) findViewById(R.id.btn_CancleBindPlayID_BG);
        btn_Back = (Button) findViewById(R.id.btn_Back);

        lbl_DetailPage = (TextView) findViewById(R.id.lbl_DetailPage);

        // Must run after all views above are looked up, because f_InitializeUI sets images and
        // colours on them.
        f_ChangeTheme(m_ThemeColor);

        btn_BindPlayID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f_OnClickRalviTecBindID();
            }
        });

        btn_SignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration page in an external viewer, then closes this screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.service.example/register/registSelect.aspx?game=RalvitecIDAndroid"));
                startActivity(intent);
                onBackPressed();
            }
        });

        btn_ForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.service.example/MemberRalvitec/resetSelect.aspx?game=RalvitecIDAndroid"));
                startActivity(intent);
                onBackPressed();
            }
        });

        btn_CancleBindPlayID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btn_AlertClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the popup without clearing its text; it is reused by later alerts.
                frame_AlertPopup.setVisibility(FrameLayout.INVISIBLE);
            }
        });

        fl_bindid_type_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap on the tab that is already active, because f_ChangeTypeLogin
                // toggles rather than sets the mode.
                if (isBindIDEmailType)
                    return;
                f_ChangeTypeLogin();
            }
        });

        fl_bindid_type_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard for the phone tab: it switches only when e-mail mode is currently
                // active.
                if (!isBindIDEmailType)
                    return;
                f_ChangeTypeLogin();
            }
        });

        btn_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds and sends the bind request. It resets the alert and borders, validates the input,
     * then derives the hashed password and a signature over all request fields before posting.
     */
    void f_OnClickRalviTecBindID() {
        // Clears any previous alert and red borders so only the result of this attempt is shown.
        lbl_bindid_alert.setVisibility(FrameLayout.GONE);
        border_email.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
        border_phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
        border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));

        Calendar cal = Calendar.getInstance();
        // Produces two-digit month, day and four-digit year, then 12-hour time with an English
        // AM/PM marker; the same string is sent as date and embedded in appkey and key.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.ENGLISH);

        String sdate = sdf.format(cal.getTime());
        // The identifier is the e-mail or the phone text depending on the active tab; the selected
        // country field m_flag_buffer is not included.
        String username = (isBindIDEmailType) ? (txt_Email.getText().toString()) : (txt_Phone.getText().toString());

        // Validation happens after the borders are reset, so f_InputWrong can mark the offending
        // fields in alert style and stop the request.
        if (f_InputWrong())
            return;

        // The password is sent only as its MD5 hash, under the name token, and that hash is also
        // part of the signed key.
        String encryptPassword = Tools.f_MD5Hash(txt_Password.getText().toString());
        String playid_sid = m_serviceID;
        String playid_inmd = m_inmd;
        String playid_mcode = m_partnerCode;
        // The device id with the timestamp appended, so appkey changes on every attempt.
        String playid_appkey = UniqueID.getDeviceId(this) + sdate;
        String playid_skey = m_secretKey;
        // Fields are joined with colons except that inmd and the secret key are concatenated
        // directly; the secret key is not sent, only folded into the hash. For user "user1" the
        // string starts "user1:<hash>:<appkey>:…".
        String playid_key = username + ":" + encryptPassword + ":" + playid_appkey + ":" + playid_mcode + ":" + playid_sid + ":" + sdate + ":" + playid_inmd + playid_skey;
        // The signature sent as key is the MD5 of the joined string above, so any change to field
        // order or separators changes the value the server checks.
        String playid_key_enc = Tools.f_MD5Hash(playid_key);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", username);
        params.put("token", encryptPassword);
        params.put("appkey", playid_appkey);
        params.put("partnercode", playid_mcode);
        params.put("serviceid", playid_sid);
        params.put("date", sdate);
        params.put("inmd", playid_inmd);
        params.put("key", playid_key_enc);

        // The relative service path is appended to URLPath in f_SendBindID.
        f_SendBindID("PlayMobileLogin/CheckSumbinddingaccount.ashx", params);
    }

    void f_SendBindID(String pathService, HashMap params) {
        // Full URL is the server base chosen in onCreate plus the service path.
        requestData_Post(URLPath + pathService, params);
    }

    /**
     * Handles the raw response text on the UI thread. It extracts error_code, picks a message and,
     * on success, notifies Unity and closes the screen.
     */
    void f_BindIDResult(String resultGet) {
        String resultBindID = "", errorCode = "";
        // If the response is not JSON or has no error_code, the exception is logged and errorCode
        // stays empty, selecting the "" case below.
        try {
            JSONObject result = new JSONObject(resultGet);
            errorCode = result.getString("error_code");
        } catch (Exception ex) {
            Log.d("TriGun", "Exception with : " + ex);
        }
        switch (errorCode) {
            // An empty code re-runs f_InputWrong so the input fields are marked again when the
            // response could not be read.
            case "":
                resultBindID = "Input Wrong!";
                f_InputWrong();
                break;
            case "10001":
                resultBindID = "10001: invalid requested parameters.";
                break;
            case "10002":
                resultBindID = "10002: invalid Key.";
                break;
            case "10003":
                resultBindID = "10003: invalid Key / Service ID.";
                break;
            case "20001":
                resultBindID = "20001: invalid input format.";
                break;
            case "20002":
                resultBindID = "20002: e-mail is in duplicate.";
                break;
            case "20003":
                resultBindID = "20003: e-mail not found!";
                break;
            case "20004":
                resultBindID = "20004: username / password incorrect!.";
                break;
            case "20008":
                resultBindID = "20008: e-mail not verify.";
                break;
            case "20009":
                resultBindID = "20009: Mobile not verify.";
                break;
            // This label matches only the literal text "2xxxx"; real codes starting with 2 that
            // are not listed, such as 20005, reach the default branch instead.
            case "2xxxx":
                resultBindID = "2xxxx: another error with update Database.";
                break;
            case "30001":
                resultBindID = "30001: mobile account not found!";
                break;
            case "30002":
                resultBindID = "30002: update data failed!";
                break;
            case "30003":
                resultBindID = "30003: This PlayID Account already Map with other mobile game account.";
                break;
            case "30090":
                resultBindID = "30090: bind account an error on mobile-database.";
                break;
            // Code "0" is the only success path: Unity receives the full response and then the
            // scene name via UnitySendMessage.
            case "0":
                resultBindID = "Bind Account Success.";

                UnityPlayer.UnitySendMessage("PlaypassSDK", "f_GetData", resultGet);
                UnityPlayer.UnitySendMessage("PlaypassSDK", "f_GetScene", m_sceneName);

                // Marks the shared login flag before closing.
                MainActivity.isLogined = true;
                // finish() does not stop this method, so the success alert below still runs after
                // the screen starts closing.
                onBackPressed();
                break;
            // Unlisted codes starting with 2 get the generic database message; any other unlisted
            // code leaves resultBindID empty, so only the "( code : N )" suffix is shown.
            default:
                // "2xxxx" stands for every other 2xxxx code
                if (errorCode.startsWith("2"))
                    resultBindID = "2xxxx: another error with update Database.";
                break;
        }
        Log.d("TriGun", "Binding Account with : " + resultBindID);
        // The code is always appended, e.g. "20004: username / password incorrect!. ( code : 20004
        // )".
        f_AlertMessage(resultBindID + " ( code : " + errorCode + " )");
    }

    /**
     * Shows a server-result message and switches the e-mail and password borders to alert style.
     */
    void f_AlertMessage(String text) {
        lbl_bindid_alert.setText(text);
        lbl_bindid_alert.setVisibility(FrameLayout.VISIBLE);
        border_email.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
        border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
    }

    /**
     * Returns true and shows a message with alert borders for the first failing check, in this
     * order. Empty phone or password in phone mode comes first, then empty e-mail or password in
     * e-mail mode. After that come a non-digit phone, then a password outside the allowed
     * characters.
     */
    boolean f_InputWrong() {
        if (!isBindIDEmailType && (txt_Phone.getText().toString().equals("") || txt_Password.getText().toString().equals(""))) {
            lbl_bindid_alert.setText(getString(R.string.bindid_phone_boxempty));
            lbl_bindid_alert.setVisibility(FrameLayout.VISIBLE);
            border_phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            return true;
        }
        else if(isBindIDEmailType && (txt_Email.getText().toString().equals("") || txt_Password.getText().toString().equals(""))){
            // E-mail mode checks only for empty fields here; no format check of the address is
            // made in this method.
            lbl_bindid_alert.setText(getString(R.string.bindid_email_boxempty));
            lbl_bindid_alert.setVisibility(FrameLayout.VISIBLE);
            border_email.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            return true;
        }
        else if (!isBindIDEmailType && (!validatePhone(txt_Phone.getText().toString()))) {
            // Reached only in phone mode with both fields filled; validatePhone rejects anything
            // other than 1 to 15 digits, such as a leading plus sign.
            lbl_bindid_alert.setText(getString(R.string.bindid_phone_failcharacter));
            lbl_bindid_alert.setVisibility(FrameLayout.VISIBLE);
            border_phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            return true;
        } else if (!validatePassword(txt_Password.getText().toString())) {
            lbl_bindid_alert.setText(getString(R.string.bindid_password_failcharacter));
            lbl_bindid_alert.setVisibility(FrameLayout.VISIBLE);
            border_phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_alert", "drawable", getPackageName()));
            return true;
        }
        // All checks passed; the caller continues building the request.
        return false;
    }

    /**
     * Toggles between phone and e-mail mode. The branch is chosen by the current mode and the flag
     * is flipped only at the end, so each branch sets up the mode being switched to.
     */
    void f_ChangeTypeLogin() {
        // Switching from phone to e-mail: highlights the e-mail tab, clears the e-mail and
        // password fields and shows the e-mail input.
        if (!isBindIDEmailType) {
            lbl_bindid_type_email.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextHighlight));
            lbl_bindid_type_phone.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextBacklight));
            txt_Email.setText("");
            txt_Password.setText("");
            img_typebindid.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_typelogin_left", "drawable", getPackageName()));
            fl_email_input.setVisibility(FrameLayout.VISIBLE);
            fl_phone_input.setVisibility(FrameLayout.GONE);
            border_email.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
            border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
            // The country picker belongs to phone input, so it is closed when leaving phone mode.
            frame_flag.setVisibility(RelativeLayout.GONE);
            img_flag_close.setVisibility(RelativeLayout.GONE);

        } else {
            // Switching from e-mail to phone: highlights the phone tab, clears the phone and
            // password fields and shows the phone input.
            lbl_bindid_type_phone.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextHighlight));
            lbl_bindid_type_email.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextBacklight));
            txt_Phone.setText("");
            txt_Password.setText("");
            img_typebindid.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_typelogin_right", "drawable", getPackageName()));
            fl_email_input.setVisibility(FrameLayout.GONE);
            fl_phone_input.setVisibility(FrameLayout.VISIBLE);
            border_phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
            border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
        }
        // Any previous alert refers to the old mode, so it is hidden on every switch.
        lbl_bindid_alert.setVisibility(FrameLayout.GONE);
        isBindIDEmailType = !isBindIDEmailType;
    }

    /**
     * Only "Light" and "Dark" take effect; any other name leaves the prefix, colours and images
     * unchanged.
     */
    void f_ChangeTheme(String themeType) {
        if (themeType.equals("Light")) {
            m_ThemePrefix = "l";
            // Text colours are set on the shared theme data before f_InitializeUI reads its
            // m_Color fields.
            ActivityController.themeData.f_SetTextColor(themeType);
            f_InitializeUI();
        } else if (themeType.equals("Dark")) {
            m_ThemePrefix = "d";
            ActivityController.themeData.f_SetTextColor(themeType);
            f_InitializeUI();
        }
    }

    /**
     * Applies the current theme and orientation prefixes to every themed image and text colour,
     * and resets all input borders to the normal style.
     */
    void f_InitializeUI() {
        mainBackground.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + "_bgmaincolor", "drawable", getPackageName()));

        // Tab colours and the tab image follow the current mode, so the theme can be applied
        // without changing the selected tab.
        if (isBindIDEmailType) {
            lbl_bindid_type_email.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextHighlight));
            lbl_bindid_type_phone.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextBacklight));
            img_typebindid.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_typelogin_left", "drawable", getPackageName()));
        } else {
            lbl_bindid_type_phone.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextHighlight));
            lbl_bindid_type_email.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextBacklight));
            img_typebindid.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_typelogin_right", "drawable", getPackageName()));
        }

        btn_BindPlayID.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextHighlight));
        btn_BindPlayID_BG.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_login", "drawable", getPackageName()));
        lbl_DetailPage.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextNormal));
        btn_ForgotPassword.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextNormal));
        btn_SignUp.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextNormal));

        headerimg.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_ralvitec", "drawable", getPackageName()));

        img_Icon_Email.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_email", "drawable", getPackageName()));
        img_Icon_Phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_mobile", "drawable", getPackageName()));
        img_Icon_Password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_pass", "drawable", getPackageName()));
        // Background and text colours here use only the theme prefix, with no orientation letter.
        lbl_bindid_alert.setBackgroundResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + "_bgalertcolor", "drawable", getPackageName()));
        lbl_bindid_alert.setTextColor(Color.parseColor(ActivityController.themeData.m_ColorTextAlert));

        // All three borders are reset, which also clears any alert styling shown earlier.
        border_email.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
        border_phone.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
        border_password.setImageResource(getResources().getIdentifier("drawable/" + m_ThemePrefix + m_OrientationPrefix + "_border_normal", "drawable", getPackageName()));
    }

    public boolean validateEmail(String text) {
        Pattern mPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher mMatch = mPattern.matcher(text);
        return mMatch.matches();
    }

    public boolean validatePassword(String text) {
        // Whole string must be 1 to 20 characters from letters, digits, underscore and hyphen; an
        // empty string fails.
        Pattern mPattern = Pattern.compile("^([_A-Za-z0-9-]{1,20})$");
        Matcher mMatch = mPattern.matcher(text);
        return mMatch.matches();
    }

    public boolean validatePhone(String text) {
        // matches() requires the entire text to be 1 to 15 digits.
        Pattern mPattern = Pattern.compile("\\d{1,15}");
        Matcher mMatch = mPattern.matcher(text);
        return mMatch.matches();
    }

    /**
     * A new task is created for each request because an AsyncTask instance can be executed only
     * once.
     */
    void requestData_Post(String url, HashMap params) {
        f_TaskInstantiate_Post task = new f_TaskInstantiate_Post(url, params);
        task.execute();
    }

    /**
     * Posts the form parameters on a worker thread and delivers the response text to
     * f_BindIDResult on the UI thread, showing the loading overlay meanwhile.
     */
    class f_TaskInstantiate_Post extends AsyncTask<String, Integer, String> {
        private String m_Url;
        private HashMap m_HashMap;

        public f_TaskInstantiate_Post(String url, HashMap<String, String> params) {
            m_Url = url;
            m_HashMap = params;
        }

        /**
         * Runs on the UI thread before the background work, so the loading overlay covers the form
         * during the request.
         */
        @Override
        protected void onPreExecute() {
            frame_loading.setVisibility(FrameLayout.VISIBLE);
        }

        /**
         * Runs on a worker thread; the execute() call passes no arguments, so the URL and map
         * stored in the constructor are used instead of params.
         */
        @Override
        protected String doInBackground(String... params) {
            // Post the request to the API
            String buff = HttpManager.getDataPost(m_Url, m_HashMap);
            // Stores the raw response in the shared static field as well as returning it.
            m_GetExecuteText = buff;
            return buff;
        }

        /**
         * Runs on the UI thread, so touching views and calling f_BindIDResult here is allowed.
         */
        @Override
        protected void onPostExecute(String result) {
            tasks.remove(this);
            // The overlay is hidden and the result handled only when no other tracked task remains
            // in the list.
            if (tasks.size() == 0) {
                frame_loading.setVisibility(FrameLayout.GONE);
                f_BindIDResult(result);
            }
        }
    }
}
