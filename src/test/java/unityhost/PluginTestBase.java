package unityhost;

import android.os.Bundle;

import com.ralvitec.android.playparkid.ActivityController;
import com.ralvitec.android.playparkid.MainActivity;
import com.selterix.api.ApiClient;
import com.selterix.storekit.StoreKit;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.GoogleSignInScreen;
import standin.StandInServer;

/** Each test starts as a fresh game process would: new singletons, a new Unity host and device. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    @Before
    public void startUnity() throws Exception {
        for (Class<?> singleton : new Class<?>[] {ApiClient.class, StoreKit.class}) {
            Field instance = singleton.getDeclaredField("s_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        UnityPlayer.messages.clear();
        StandInServer.received.clear();
        UnityHost.screens.clear();
        UnityHost.opened.clear();
        UnityHost.googleAnswer = GoogleSignInScreen.cancel();
        MainActivity.isLogined = false;
        UnityHost.start();
        ActivityController.root = UnityHost.host;
    }

    /** The extras Unity starts a login screen with, then name-value pairs. */
    protected static Bundle extras(String theme, String... more) {
        Bundle extras = new Bundle();
        String[] common = {"md_partnerCode", "P01", "md_serviceID", "1001", "md_secretKey", "K7x2-service-1001-secret",
                "md_scenename", "Lobby", "md_serverType", "Test", "md_action", "login", "md_theme", theme};
        for (String[] pairs : new String[][] {common, more}) {
            for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
        }
        return extras;
    }

    /** The messages sent so far to a method of a Unity object. */
    protected static List<String> sent(String method) {
        List<String> sent = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals(method)) sent.add(message[2]);
        }
        return sent;
    }

    /** The last request the stand-in server received on a path. */
    protected static StandInServer.Received received(String path) {
        StandInServer.Received last = null;
        for (StandInServer.Received r : StandInServer.received) {
            if (r.path.equals(path)) last = r;
        }
        return last;
    }
}
