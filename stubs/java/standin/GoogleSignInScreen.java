// Stand-in for Google's sign-in screen, which is not to be had here: it gives the answer that the
// screen returns to GoogleSignIn.getSignedInAccountFromIntent, for an account given as input, or a
// cancel with no account. Written for play-services-auth 20.7.0, whose only public factory that
// sets every field of an account is zaa; keep that version pinned.
package standin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

public class GoogleSignInScreen {

    public static Intent signIn(String id, String email, String displayName, String givenName, String familyName, String photoUrl) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null, email, displayName, givenName, familyName,
                photoUrl == null ? null : Uri.parse(photoUrl), System.currentTimeMillis() / 1000 + 3600, id, new HashSet<Scope>());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    public static Intent cancel() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
