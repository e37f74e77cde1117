package unityhost;

import android.app.Activity;
import android.content.Intent;

import com.selterix.api.ApiClient;

/** A plain stand-in for Unity's player activity: it hands its activity results and Back to ApiClient, as Unity's does. */
public class UnityHostActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!ApiClient.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (!ApiClient.getInstance().onBackPressed()) {
            super.onBackPressed();
        }
    }
}
