/*
 * Robolectric tests for the login screens: the main screen, Google sign-in, Google auto login from
 * extras, and Facebook login. Each screen posts an account form to the StandInServer and passes
 * the server's answer to the host through googleLoginCallBack or facebookLoginCallBack. The tests
 * check the posted fields, the last callback payload, the failure panels and toasts, and whether
 * the screen finishes. The server can be stopped while a screen starts so that it gets no answer,
 * and the f_LoginResult methods are called directly to feed chosen error codes.
 */
package com.ralvitec.android.playparkid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.GoogleSignInScreen;
import standin.StandInServer;
import unityhost.PluginTestBase;
import unityhost.UnityHost;

public class LoginScreensTest extends PluginTestBase {
    /**
     * Base64 image data passed as md_image64; the tests check only that it becomes a bitmap
     * background.
     */
    static final String kImage64 = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAE0lEQVR42mP49evXf3yYYWQoAACTt/tB5qAacwAAAABJRU5ErkJggg==";

    static void answerWithAccount() {
        // Sets the account the Google sign-in returns. Its id 108 matches the INGG.108 masterid
        // expected in the posted form, and the cancelled case relies on this call being left out.
        UnityHost.googleAnswer = GoogleSignInScreen.signIn("108", "mina@mail.example", "Mina Park", "Mina", "Park", "http://photos.example/m.png");
    }

    static Bundle googleExtras(String theme, String... more) {
        // The full set of g_ extras that GoogleActivity posts, with values the tests compare
        // against the recorded form.
        Bundle extras = extras(theme, "g_GGID", "108", "g_email", "mina@mail.example", "g_verified_email", "1", "g_name", "Mina Park",
                "g_given_name", "Mina", "g_family_name", "Park", "g_link", "", "g_Picture", "", "g_gender", "0", "g_locale", "TH",
                "g_mobile", "0", "g_mobile_country", "TH", "g_mobile_status", "0", "g_access_token", "ya29", "g_ipAddress", "127.0.0.1");
        // Bundle.putAll overwrites matching keys, so pairs in more add to or replace the defaults,
        // for example md_secretKey set to wrong.
        extras.putAll(extras(theme, more));
        return extras;
    }

    static Bundle facebookExtras(String theme, String... more) {
        // f_FBID 1015 is the id behind the INFB.1015 masterid the tests expect.
        Bundle extras = extras(theme, "f_FBID", "1015", "f_FBToken", "EAAB", "f_name", "Mina Park", "f_firstName", "Mina",
                "f_lastName", "Park", "f_link", "", "f_birthday", "01/02/1995", "f_gender", "female", "f_email", "mina@mail.example",
                "f_timezone", "7", "f_locale", "th_TH", "f_verify", "true", "f_ipAddress", "127.0.0.1");
        extras.putAll(extras(theme, more));
        return extras;
    }

    /** Starts a screen while the login server is down, so that its post gets no answer. */
    static <T extends Activity> T startWithoutAnAnswer(Class<T> screen, Bundle extras) throws Exception {
        // Stopping the server makes the post fail while the screen starts; the finally restarts it
        // even if startScreen throws, so retries and later requests can reach it.
        StandInServer.stop();
        try {
            return UnityHost.startScreen(screen, extras);
        } finally {
            StandInServer.start();
        }
    }

    static JSONObject lastSent(String method) throws Exception {
        // Parses the newest payload sent under method; with none sent, get(-1) throws and the test
        // fails.
        return new JSONObject(sent(method).get(sent(method).size() - 1));
    }

    @Test
    public void mainActivityShowsTheImageSignsInWithItsExtrasAndItsLoginButtonOpensSignInAgain() throws Exception {
        answerWithAccount();
        MainActivity main = UnityHost.startScreen(MainActivity.class, extras("Light", "md_image64", kImage64));

        // The image extra becomes the main background as a BitmapDrawable.
        assertTrue(main.findViewById(R.id.mainBackground).getBackground() instanceof BitmapDrawable);
        // screens lists every started screen in order, so index 1 is the sign-in screen the main
        // screen opened.
        assertTrue(UnityHost.screens.get(1) instanceof SignInActivity);
        assertEquals("0", lastSent("googleLoginCallBack").getString("error_code"));
        // isLogined is static, so it outlives this screen; mainActivityClosesWhenAlreadyLoggedIn
        // sets it by hand.
        assertTrue(MainActivity.isLogined);

        main.findViewById(R.id.btn_login).performClick();
        UnityHost.runDevice();
        // Tapping login hides the button and starts a third screen, which signs in again and sends
        // a second callback.
        assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(3, UnityHost.screens.size());
        assertEquals(2, sent("googleLoginCallBack").size());
    }

    @Test
    public void mainActivityClosesWhenAlreadyLoggedIn() throws Exception {
        MainActivity.isLogined = true;
        // With the static flag already set, the main screen finishes at once.
        assertTrue(UnityHost.startScreen(MainActivity.class, extras("Dark")).isFinishing());
    }

    @Test
    public void signInPostsTheGoogleAccountAndHandsTheAnswerToUnity() throws Exception {
        answerWithAccount();
        SignInActivity signIn = UnityHost.startScreen(SignInActivity.class, extras("Dark"));

        StandInServer.Received form = received("/PlayMobileLogin/CheckSumGGLogin.ashx");
        assertEquals("108", form.fields.get("ggID"));
        assertEquals("INGG.108", form.fields.get("masterid"));
        JSONObject answer = lastSent("googleLoginCallBack");
        assertEquals("0", answer.getString("error_code"));
        // The callback carries the same appkey that was posted to the server.
        assertEquals(form.fields.get("appkey"), answer.getString("appKey"));
        assertEquals("false", answer.getString("isGuest"));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInClosesWhenCancelledAndOffersARetryWhenTheServerDoesNotAnswer() throws Exception {
        // No account was set, so sign-in ends without one: the screen finishes and posts nothing.
        assertTrue(UnityHost.startScreen(SignInActivity.class, extras("Light")).isFinishing());
        assertTrue(StandInServer.received.isEmpty());

        answerWithAccount();
        SignInActivity signIn = startWithoutAnAnswer(SignInActivity.class, extras("Light"));
        // With the server down the post fails, so the screen shows process_fail, stays open and
        // sends no callback.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.process_fail).getVisibility());
        assertFalse(signIn.isFinishing());
        assertTrue(sent("googleLoginCallBack").isEmpty());

        // The server is running again by now, so tapping the fail panel retries and this time
        // succeeds.
        signIn.findViewById(R.id.process_fail).performClick();
        UnityHost.runDevice();
        assertEquals("0", lastSent("googleLoginCallBack").getString("error_code"));
    }

    @Test
    public void signInWithAWrongSecretKeyIsRefusedAndStaysUntilBackOrClose() throws Exception {
        answerWithAccount();
        for (int button : new int[] {R.id.btn_Back, R.id.fail_btn_Close}) {
            SignInActivity signIn = UnityHost.startScreen(SignInActivity.class, extras("Light", "md_secretKey", "wrong"));
            // m_GetExecuteText is static and holds the raw server answer, here the 10002 refusal
            // for the wrong key.
            assertTrue(SignInActivity.m_GetExecuteText.contains("\"error_code\":\"10002\""));
            assertFalse(signIn.isFinishing());
            // Both Back and fail_btn_Close finish the refused screen.
            signIn.findViewById(button).performClick();
            assertTrue(signIn.isFinishing());
        }
        assertTrue(sent("googleLoginCallBack").isEmpty());
    }

    @Test
    public void googleAutoLoginPostsTheGivenAccountAndHandsTheAnswerToUnity() throws Exception {
        GoogleActivity google = UnityHost.startScreen(GoogleActivity.class, googleExtras("Light"));

        StandInServer.Received form = received("/PlayMobileLogin/CheckSumGGLogin.ashx");
        // email and verified_email are posted from the g_ extras as given.
        assertEquals("mina@mail.example", form.fields.get("email"));
        assertEquals("1", form.fields.get("verified_email"));
        assertEquals("0", lastSent("googleLoginCallBack").getString("error_code"));
        assertTrue(google.isFinishing());
    }

    @Test
    public void googleAutoLoginToastsAndClosesWithoutAnAnswerOrOn20003() throws Exception {
        GoogleActivity google = startWithoutAnAnswer(GoogleActivity.class, googleExtras("Dark"));
        // With no answer the screen toasts the generic message and closes at once.
        assertEquals("Authentication failed with unexpected result.", ShadowToast.getTextOfLatestToast());
        assertTrue(google.isFinishing());

        google = UnityHost.startScreen(GoogleActivity.class, googleExtras("Light", "md_secretKey", "wrong"));
        // A wrong key keeps the screen open, so f_LoginResult can be fed 20003 directly; that code
        // is appended to the toast in parentheses.
        assertFalse(google.isFinishing());
        google.f_LoginResult("{\"error_code\":\"20003\"}");
        assertEquals("Authentication failed with unexpected result.(20003)", ShadowToast.getTextOfLatestToast());
        assertTrue(google.isFinishing());
        assertTrue(sent("googleLoginCallBack").isEmpty());
    }

    @Test
    public void aKeptLoginAnswerWithoutCommasIsWrittenWhole() throws Exception {
        // The answer has a single member, so it contains no comma.
        String answer = "{\"error_code\":\"100\"}";
        GoogleActivity google = UnityHost.startScreen(GoogleActivity.class, googleExtras("Light", "md_secretKey", "wrong"));
        FacebookActivity facebook = UnityHost.startScreen(FacebookActivity.class, facebookExtras("Light", "md_secretKey", "wrong"));
        // signIn finishes at once without an account, but its f_LoginResult can still be called
        // directly.
        SignInActivity signIn = UnityHost.startScreen(SignInActivity.class, extras("Light"));
        for (Runnable login : new Runnable[] {() -> google.f_LoginResult(answer), () -> facebook.f_LoginResult(answer),
                () -> signIn.f_LoginResult(answer)}) {
            // Deleting the file first ensures the one read back was written by this call; all
            // three screens share the app's files directory, so google's path serves each.
            google.deleteFile("config.txt");
            login.run();
            // The kept file must parse back to the same error_code.
            assertEquals("100", new JSONObject(new String(Files.readAllBytes(google.getFileStreamPath("config.txt").toPath()))).getString("error_code"));
        }
    }

    @Test
    public void facebookLoginPostsTheGivenAccountAndHandsTheAnswerToUnity() throws Exception {
        FacebookActivity facebook = UnityHost.startScreen(FacebookActivity.class, facebookExtras("Dark"));

        StandInServer.Received form = received("/PlayMobileLogin/CheckSumFBLogin.ashx");
        assertEquals("EAAB", form.fields.get("FBToken"));
        // The masterid is expected as INFB. followed by the f_FBID value 1015.
        assertEquals("INFB.1015", lastSent("facebookLoginCallBack").getString("masterid"));
        assertTrue(facebook.isFinishing());
    }

    @Test
    public void facebookShowsTheFailPanelForItsErrorCodesAndBackAndCloseClose() throws Exception {
        // Each round opens a new screen, since the button finishes it.
        for (int button : new int[] {R.id.btn_Back, R.id.btn_Close}) {
            FacebookActivity facebook = UnityHost.startScreen(FacebookActivity.class, facebookExtras("Light", "md_secretKey", "wrong"));
            View fail = facebook.findViewById(R.id.process_fail);
            assertEquals(View.GONE, fail.getVisibility());
            for (String code : new String[] {"20901", "20003", "40000"}) {
                // Hiding the panel before each code makes sure each code shows it on its own.
                fail.setVisibility(View.GONE);
                facebook.f_LoginResult("{\"error_code\":\"" + code + "\"}");
                assertEquals(View.VISIBLE, fail.getVisibility());
            }
            assertFalse(facebook.isFinishing());
            facebook.findViewById(button).performClick();
            assertTrue(facebook.isFinishing());
        }
        // None of these failures reaches the host.
        assertTrue(sent("facebookLoginCallBack").isEmpty());
    }
}
