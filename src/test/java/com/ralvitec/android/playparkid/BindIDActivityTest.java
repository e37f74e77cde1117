/*
 * Robolectric tests for the screen that binds an ID to a phone number or email, driven through
 * UnityHost and a StandInServer that records posted forms. Each test opens the screen with a theme
 * and extras, fills in and taps its views, and runs pending work with UnityHost.runDevice. It then
 * checks the alert label, the recorded form, the strings handed to the host per method and whether
 * the screen finished. bind relies on alert to read the outcome, so every failure case is judged
 * by the visible alert text.
 */
package com.ralvitec.android.playparkid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import standin.StandInServer;
import unityhost.PluginTestBase;
import unityhost.UnityHost;

public class BindIDActivityTest extends PluginTestBase {

    /**
     * Every screen starts with the md_INMD extra set to INGG.108; the key/value pairs in more
     * follow it, so a test can add keys such as md_secretKey.
     */
    static BindIDActivity open(String theme, String... more) throws Exception {
        String[] extras = new String[more.length + 2];
        extras[0] = "md_INMD";
        extras[1] = "INGG.108";
        // Copies the caller's pairs after the two fixed entries; the array is sized more.length +
        // 2 to hold both.
        System.arraycopy(more, 0, extras, 2, more.length);
        return UnityHost.startScreen(BindIDActivity.class, extras(theme, extras));
    }

    /**
     * Types into both fields, taps bind and runs pending device work so any server round trip
     * completes before the alert is read; the result is null when no alert is shown.
     */
    static String bind(BindIDActivity screen, String phone, String password) throws Exception {
        ((TextView) screen.findViewById(R.id.txt_Phone)).setText(phone);
        ((TextView) screen.findViewById(R.id.txt_Password)).setText(password);
        screen.findViewById(R.id.btn_BindPlayID).performClick();
        UnityHost.runDevice();
        return alert(screen);
    }

    static String alert(BindIDActivity screen) {
        TextView label = screen.findViewById(R.id.lbl_bindid_alert);
        // A hidden label counts as no alert, so stale text left in it is ignored.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    @Test
    public void bindingAPhoneAccountHandsItsDataAndTheSceneToUnity() throws Exception {
        BindIDActivity screen = open("Light");
        bind(screen, "0812345678", "secret1");

        // The recorded form shows which inputs reach the server: the phone as id, a token the test
        // pins exactly for this input, and the md_INMD value as inmd.
        StandInServer.Received form = received("/PlayMobileLogin/CheckSumbinddingaccount.ashx");
        assertEquals("0812345678", form.fields.get("id"));
        assertEquals("e52d98c459819a11775936d8dfbb7929", form.fields.get("token"));
        assertEquals("INGG.108", form.fields.get("inmd"));
        // The first f_GetData payload must carry the account's masterid, a value that is not among
        // the test's inputs.
        assertEquals("INPP.100001", new JSONObject(sent("f_GetData").get(0)).getString("masterid"));
        assertEquals(List.of("Lobby"), sent("f_GetScene"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDarkThemePaintsTheScreenDark() throws Exception {
        BindIDActivity screen = open("Dark");
        ImageView background = screen.findViewById(R.id.mainBackground);
        // Compares resource ids, because Robolectric's shadow remembers which drawable resource
        // the image was created from.
        assertEquals(screen.getResources().getIdentifier("d_bgmaincolor", "drawable", screen.getPackageName()),
                shadowOf(background.getDrawable()).getCreatedFromResId());
        assertEquals(Color.parseColor("#EEEEEE"), ((TextView) screen.findViewById(R.id.lbl_DetailPage)).getCurrentTextColor());
    }

    @Test
    public void theServersErrorCodeIsShownInTheAlertLabel() throws Exception {
        // The alert reads code, colon, message, then the code again in parentheses; 20004 follows
        // a wrong password and 10002 a wrong md_secretKey.
        assertEquals("20004: username / password incorrect!. ( code : 20004 )", bind(open("Dark"), "0812345678", "wrong1"));
        assertEquals("10002: invalid Key. ( code : 10002 )", bind(open("Light", "md_secretKey", "wrong"), "0812345678", "secret1"));
        // Neither failure may hand any data to the host.
        assertTrue(sent("f_GetData").isEmpty());
    }

    @Test
    public void inputIsCheckedBeforeAnythingIsSent() throws Exception {
        BindIDActivity screen = open("Light");
        // Each bad input is rejected on the screen itself: an empty phone, a phone containing a
        // dash, then a password containing a space.
        assertEquals(screen.getString(R.string.bindid_phone_boxempty), bind(screen, "", "secret1"));
        assertEquals(screen.getString(R.string.bindid_phone_failcharacter), bind(screen, "08-1234", "secret1"));
        assertEquals(screen.getString(R.string.bindid_password_failcharacter), bind(screen, "0812345678", "se cret"));
        // After the password check fails, the password border switches to the alert drawable.
        ImageView border = screen.findViewById(R.id.border_password);
        assertEquals(screen.getResources().getIdentifier("lp_border_alert", "drawable", screen.getPackageName()),
                shadowOf(border.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.fl_bindid_type_email).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_email_input).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fl_phone_input).getVisibility());
        // Taps bind directly instead of calling bind(), to check the email branch with its box
        // left empty.
        screen.findViewById(R.id.btn_BindPlayID).performClick();
        assertEquals(screen.getString(R.string.bindid_email_boxempty), alert(screen));

        screen.findViewById(R.id.fl_bindid_type_phone).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_phone_input).getVisibility());
        // Switching back to phone input clears the alert.
        assertEquals(null, alert(screen));
        // None of the rejected inputs posts anything.
        assertTrue(StandInServer.received.isEmpty());
    }

    @Test
    public void choosingACountryKeepsItsCallingCodeAndShowsItsFlag() throws Exception {
        BindIDActivity screen = open("Light");
        screen.findViewById(R.id.img_Icon_FlagSelect).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frame_flag).getVisibility());

        ListView list = screen.findViewById(R.id.list_flag);
        // Position 1 in the flag list is the country with calling code 1 and the flag_us drawable;
        // picking it also closes the list.
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.frame_flag).getVisibility());
        assertEquals("1", screen.m_flag_buffer);
        ImageView flag = screen.findViewById(R.id.img_Icon_Flag);
        assertEquals(screen.getResources().getIdentifier("flag_us", "drawable", screen.getPackageName()),
                shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signUpAndForgotPasswordOpenTheirPagesAndEveryButtonCloses() throws Exception {
        int[] buttons = {R.id.btn_SignUp, R.id.btn_ForgotPassword, R.id.btn_CancleBindPlayID, R.id.btn_Back};
        // A fresh screen is opened for each button, since every tap finishes the screen.
        for (int button : buttons) {
            BindIDActivity screen = open("Dark");
            screen.findViewById(button).performClick();
            UnityHost.runDevice();
            assertTrue(screen.isFinishing());
        }
        // opened collects across all four rounds; only sign-up and forgot password open a page, in
        // button order, so index 0 is the register page.
        assertEquals(2, UnityHost.opened.size());
        assertTrue(UnityHost.opened.get(0).getDataString().contains("/register/"));
        assertTrue(UnityHost.opened.get(1).getDataString().contains("/resetSelect.aspx"));
        // None of these buttons posts to the server.
        assertFalse(StandInServer.received.size() > 0);
    }
}
