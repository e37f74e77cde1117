package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.ApiClient;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.BillingService;
import standin.GoogleSignInScreen;
import standin.StandInServer;

/**
 * Does Unity's part under Robolectric, for the example and the tests: a host activity as Unity's
 * player activity, screens started with extras, commands sent to ApiClient.request. It also plays
 * the device: it opens what the screens start, with the stand-ins for Google's sign-in screen and
 * the store's buy screen, and runs the main thread until the work is done.
 */
public class UnityHost {
    public static UnityHostActivity host;
    public static BillingService billing;
    /** What Google's sign-in screen answers next: GoogleSignInScreen.signIn(...) or cancel(). */
    public static Intent googleAnswer = GoogleSignInScreen.cancel();
    public static final List<Activity> screens = new ArrayList<>();
    /** The pages that were opened outside the plug-in (store page, sign-up page, ...). */
    public static final List<Intent> opened = new ArrayList<>();

    public static void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // the device's battery: 80 %, charging over USB, 31.2 degrees
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        billing = new BillingService();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "standin.BillingService"), billing);
        // the screens' AsyncTasks run as soon as they are started, so that the main thread sees them through
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
        UnityPlayer.currentActivity = host;
        ApiClient.getInstance().init(host);
    }

    /** Starts a screen as Unity does and runs it, and all that it starts, until it waits for the user. */
    public static <T extends Activity> T startScreen(Class<T> screen, Bundle extras) throws Exception {
        host.startActivity(new Intent(host, screen).putExtras(extras));
        runDevice();
        for (int i = screens.size() - 1; ; i--) {
            if (screen.isInstance(screens.get(i))) return screen.cast(screens.get(i));
        }
    }

    /** Runs the main thread and opens each activity that was started, until nothing is left to do. */
    public static void runDevice() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            open(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void open(Intent intent) throws Exception {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.startsWith("com.ralvitec.")) {
            screens.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get());
        } else if (name.endsWith("SignInHubActivity")) {
            boolean signedIn = googleAnswer.hasExtra("googleSignInAccount");
            shadowOf(screens.get(screens.size() - 1)).receiveResult(intent, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, googleAnswer);
        } else if ("standin.billing.BUY".equals(intent.getAction())) {
            Intent answer = billing.buyScreen(intent);
            shadowOf(host).receiveResult(intent, answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        } else {
            opened.add(intent);
            System.out.println("opens " + intent.getData());
        }
    }

    /** Sends a command as Unity does and returns the content of its answer. */
    public static JsonObject request(String json) throws Exception {
        long token = ApiClient.getInstance().request(json, "NativeListener", "OnResponse");
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            runDevice();
            for (String[] message : UnityPlayer.messages) {
                JsonObject answer = message[0].equals("NativeListener") ? JsonParser.parseString(message[2]).getAsJsonObject() : null;
                if (answer != null && answer.get("asyncToken").getAsLong() == token) {
                    return JsonParser.parseString(answer.get("content").getAsString()).getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no answer to " + json);
    }
}
