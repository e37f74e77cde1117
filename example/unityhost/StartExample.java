package unityhost;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import standin.GoogleSignInScreen;

/**
 * The start, as Unity does it: one JSON step a line of the input file (-Dexample.input), either a
 * screen to start with its extras (for SignInActivity also the Google account to answer with, or
 * "cancel"; then text to type into views and views to tap) or a command for ApiClient.request.
 * Every UnitySendMessage and every request to the stand-in server is printed. Not a test: run it
 * with mvn -q test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        UnityHost.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            JsonObject step = JsonParser.parseString(line).getAsJsonObject();
            if (step.has("command")) {
                System.out.println("answer: " + UnityHost.request(step.get("command").toString()));
                continue;
            }
            if (step.has("googleAccount")) {
                JsonElement account = step.get("googleAccount");
                UnityHost.googleAnswer = account.isJsonPrimitive() ? GoogleSignInScreen.cancel() : GoogleSignInScreen.signIn(
                        text(account, "id"), text(account, "email"), text(account, "displayName"),
                        text(account, "givenName"), text(account, "familyName"), text(account, "photoUrl"));
            }
            Bundle extras = new Bundle();
            for (Map.Entry<String, JsonElement> extra : step.getAsJsonObject("extras").entrySet()) {
                extras.putString(extra.getKey(), extra.getValue().getAsString());
            }
            Activity screen = UnityHost.startScreen(
                    Class.forName("com.ralvitec.android.playparkid." + step.get("screen").getAsString()).asSubclass(Activity.class), extras);
            if (step.has("type")) {
                for (Map.Entry<String, JsonElement> input : step.getAsJsonObject("type").entrySet()) {
                    ((TextView) screen.findViewById(id(screen, input.getKey()))).setText(input.getValue().getAsString());
                }
            }
            if (step.has("tap")) {
                for (JsonElement view : step.getAsJsonArray("tap")) {
                    screen.findViewById(id(screen, view.getAsString())).performClick();
                    UnityHost.runDevice();
                }
            }
            System.out.println(step.get("screen").getAsString() + (screen.isFinishing() ? " closed" : " stays open"));
        }
    }

    private static String text(JsonElement o, String name) {
        return o.getAsJsonObject().get(name).getAsString();
    }

    private static int id(Activity screen, String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }
}
