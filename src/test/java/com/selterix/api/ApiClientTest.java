/*
 * Robolectric tests for ApiClient, which takes a JSON command from the host, runs it and answers
 * through UnityPlayer messages. UnityHost.request sends a command and returns its answer as a
 * JsonObject; assertRefused calls ApiClient directly and expects a synchronous RuntimeException
 * with an exact message. Logging commands post forms to the StandInServer, whose recorded fields
 * the tests read back. The other commands answer device facts such as network, battery, version
 * and emulator status, or store preferences.
 */
package com.selterix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;
import unityhost.PluginTestBase;
import unityhost.UnityHost;

public class ApiClientTest extends PluginTestBase {

    static JsonObject request(String json) throws Exception {
        return UnityHost.request(json);
    }

    static void assertRefused(String json, String message) {
        try {
            ApiClient.getInstance().request(json, "NativeListener", "OnResponse");
            // fail throws AssertionError, which is not a RuntimeException, so an accepted request
            // is not swallowed by the catch below.
            fail("accepted " + json);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aRequestIsAnsweredWithItsTokenAndContent() throws Exception {
        // request returns the async token, counting 1 and then 2 within this test.
        assertEquals(1, ApiClient.getInstance().request("{\"cmd\":\"LogEvent\",\"name\":\"a\"}", "Game", "OnLogEvent"));
        assertEquals(2, ApiClient.getInstance().request("{\"cmd\":\"LogEvent\",\"name\":\"b\"}", "Game", "OnLogEvent"));
        // Each message holds the target object, the method and the JSON answer; index 1 is the
        // answer to the second request.
        String[] answer = UnityPlayer.messages.get(1);
        assertEquals("Game", answer[0]);
        assertEquals("OnLogEvent", answer[1]);
        JsonObject je = JsonParser.parseString(answer[2]).getAsJsonObject();
        assertEquals(2, je.get("asyncToken").getAsInt());
        // content is itself a JSON string, so it is parsed a second time, and its result is
        // expected to be 0.
        assertEquals(0, JsonParser.parseString(je.get("content").getAsString()).getAsJsonObject().get("result").getAsInt());
    }

    @Test
    public void aBadRequestOrAnUnknownCommandIsRefused() {
        // Refusals follow the order of the checks: a non-object, a missing cmd, an unknown cmd,
        // then a command without a required field such as SendTracking's token.
        assertRefused("[1]", "프로토콜 오류입니다.");
        assertRefused("{\"name\":\"a\"}", "'cmd' 프로퍼티가 유효하지 않습니다.");
        assertRefused("{\"cmd\":\"Teleport\"}", "커맨드가 존재하지 않습니다.");
        assertRefused("{\"cmd\":\"SendTracking\",\"locationId\":\"revenue\"}", "'token' 프로퍼티가 유효하지 않습니다.");
        // A refused request sends no answer message.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void openMarketReviewOpensThisAppsStorePage() throws Exception {
        assertEquals(0, request("{\"cmd\":\"OpenMarketReview\"}").get("result").getAsInt());
        assertEquals("market://details?id=com.selterix.rappelz.cbt", UnityHost.opened.get(0).getDataString());
    }

    @Test
    public void sendTrackingAndLogEventAnswer() throws Exception {
        assertEquals(0, request("{\"cmd\":\"SendTracking\",\"locationId\":\"revenue\",\"token\":\"t\",\"value\":\"0.99\"}").get("result").getAsInt());
        // locationId may be left out; only token is required, as the refusal test shows.
        assertEquals(0, request("{\"cmd\":\"SendTracking\",\"token\":\"t\",\"value\":\"0.99\"}").get("result").getAsInt());
        assertEquals(0, request("{\"cmd\":\"LogEvent\",\"name\":\"tutorial\",\"value\":\"done\"}").get("result").getAsInt());
    }

    @Test
    public void loggingSendsTheContentWithTheDevicesDescription() throws Exception {
        // The log goes to the url given in the command, and the server records the host it was
        // sent to.
        request("{\"cmd\":\"Logging\",\"url\":\"http://log.gameservice.example/Log/Logging.ashx\",\"content\":\"entered the lobby\"}");
        StandInServer.Received form = received("/Log/Logging.ashx");
        assertEquals("log.gameservice.example", form.host);
        assertEquals("entered the lobby", form.fields.get("content"));
        // appId and versionCode are not in the command; the client adds them for the app.
        assertEquals("com.selterix.rappelz.cbt", form.fields.get("appId"));
        assertEquals("1", form.fields.get("versionCode"));
    }

    @Test
    public void statusLoggingSendsToTheRequestedUrl() throws Exception {
        request("{\"cmd\":\"StatusLogging\",\"url\":\"http://log-as.game-log.example/Log/Status2.ashx\",\"ping\":\"42\",\"frameRate\":\"60\",\"userId\":\"u1\",\"heroId\":\"h7\"}");
        StandInServer.Received form = received("/Log/Status2.ashx");
        assertEquals("42", form.fields.get("ping"));
        assertEquals("h7", form.fields.get("heroId"));
        // signalStrength is not in the command; the client adds it, and in this environment it is
        // unknown.
        assertEquals("unknown", form.fields.get("signalStrength"));
    }

    @Test
    public void statusUserDataSendsTheBatteryTemperature() throws Exception {
        // userId and questNo come from the command, while battery temperature and device model are
        // added by the client.
        request("{\"cmd\":\"StatusUserData\",\"userId\":\"u1\",\"questNo\":\"12\"}");
        StandInServer.Received form = received("/Log/UserDataLogging.ashx");
        assertEquals("31.2f", form.fields.get("batteryTemperature"));
        assertEquals("12", form.fields.get("questNo"));
        assertEquals("unknown", form.fields.get("deviceModel"));
    }

    @Test
    public void statusUserDeviceDataAnswersTheTierOfTheOsVersion() throws Exception {
        // Versions below 7 give tier 1, 7 and 8 give 2, and 9 and above give 3. The tier comes
        // from the number after "Android OS ", not from the API level, so Q with API-29 gives 2
        // while 10 with API-29 gives 3.
        String[][] tiers = {{"Android OS 7.1.1 / API-25", "2"}, {"Android OS 8.0.0 / API-26", "2"}, {"Android OS 9 / API-28", "3"},
                {"Android OS 10 / API-29", "3"}, {"Android OS 12 / API-31", "3"}, {"Android OS 9", "3"},
                {"Android OS 6.0.1 / API-23", "1"}, {"Android OS Q / API-29", "2"}};
        for (String[] tier : tiers) {
            JsonObject answer = request("{\"cmd\":\"StatusUserDeviceData\",\"userId\":\"u1\",\"operatingSystem\":\"" + tier[0] + "\"}");
            assertEquals(tier[0], tier[1], answer.get("deviceTier").getAsString());
            assertEquals(tier[0], received("/Log/DeviceTireLogging.ashx").fields.get("operatingSystem"));
        }
        // Without operatingSystem the tier is also 2.
        assertEquals(2, request("{\"cmd\":\"StatusUserDeviceData\",\"userId\":\"u1\"}").get("deviceTier").getAsInt());
    }

    @Test
    public void authServerInfoAndNativeClientInfoAnswerTheAppsVersion() throws Exception {
        JsonObject auth = request("{\"cmd\":\"AuthServerInfo\"}");
        assertEquals("http://gate.gameservice.example/", auth.get("gateServerApiUrl").getAsString());
        assertEquals("1.0.0", auth.get("versionName").getAsString());
        assertEquals(1, auth.get("buildNo").getAsInt());
        assertFalse(auth.get("isEmulator").getAsBoolean());
        JsonObject client = request("{\"cmd\":\"NativeClientInfo\"}");
        assertEquals("1.0.0", client.get("versionName").getAsString());
        assertEquals(1, client.get("buildNo").getAsInt());
    }

    @Test
    public void networkStatusAnswersTheConnectionTypeAndSignalLevel() throws Exception {
        // Robolectric's default active network is a connected mobile one.
        assertEquals("MOBILE", request("{\"cmd\":\"NetworkStatus\"}").get("networkType").getAsString());

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // An RSSI of -50 dBm on Wi-Fi is expected to be reported as signal level 4.
        shadowOf(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setRssi(-50);
        JsonObject wifi = request("{\"cmd\":\"NetworkStatus\"}");
        assertEquals("WIFI", wifi.get("networkType").getAsString());
        assertEquals("4", wifi.get("signalStrength").getAsString());

        // With no active network the type is none.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("none", request("{\"cmd\":\"NetworkStatus\"}").get("networkType").getAsString());
    }

    @Test
    public void batteryStatusAnswersTheLevelAndChargeType() throws Exception {
        JsonObject answer = request("{\"cmd\":\"BatteryStatus\"}");
        // A level of 80 and USB charging are the readings expected in this environment.
        assertEquals(80, answer.get("batteryStatus").getAsInt());
        assertEquals("USB", answer.get("chargeType").getAsString());
    }

    @Test
    public void emulatorCheckAnswersForThisDevice() throws Exception {
        assertFalse(request("{\"cmd\":\"EmulatorCheck\"}").get("isEmulator").getAsBoolean());
    }

    @Test
    public void debugCrashLoggingSendsEachCrashFileAndDeletesIt() throws Exception {
        // Crash files are read from the data folder under the app's external files directory.
        File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.selterix.rappelz.cbt/files/data");
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Files.writeString(new File(dir, "crash1.txt").toPath(), "NullPointerException\nat Hero.move");
        request("{\"cmd\":\"DebugCrashLogging\",\"userId\":\"u1\"}");

        StandInServer.Received form = received("/Log/DebugCrashLogging.ashx");
        assertEquals("u1", form.fields.get("userId"));
        // The sent content ends with a newline the file lacks, so each line is sent followed by a
        // newline; the empty directory afterwards shows the file was deleted.
        assertEquals("NullPointerException\nat Hero.move\n", form.fields.get("content"));
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void pushNotificationTimeSettingKeepsTheSettings() throws Exception {
        assertEquals(0, request("{\"cmd\":\"PushNotificationTimeSetting\",\"apply\":true,\"startTime\":22,\"endTime\":8}").get("result").getAsInt());
        // The settings are kept in the prefPush shared preferences under the command's own keys.
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("prefPush", Context.MODE_PRIVATE);
        assertTrue(pref.getBoolean("apply", false));
        assertEquals(22, pref.getInt("startTime", 0));
        assertEquals(8, pref.getInt("endTime", 0));
    }
}
