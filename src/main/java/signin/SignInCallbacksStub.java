/*
 * Handles incoming Binder calls for the ISignInCallbacks descriptor and decodes each call by its
 * transaction code. Code 8 unmarshals an AuthResponse and passes it to onResult, which a subclass
 * such as SignInCallbacksAdapter supplies.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {

    @Override
    protected final boolean zaa(int i, Parcel parcel, Parcel parcel1, int j) {
        switch (i) {
        default:
            // Returning false reports that this stub did not handle the code.
            return false;

        case 8: // '\b'
            AuthResponse response = (AuthResponse) zac.zaa(parcel, AuthResponse.CREATOR);
            onResult(response);
            break;

        case 3: // '\003'
            ConnectionResult connectionResult = (ConnectionResult) zac.zaa(parcel, ConnectionResult.CREATOR);
            SignInResponse signInResponse = (SignInResponse) zac.zaa(parcel, SignInResponse.CREATOR);
            break;

        case 7: // '\007'
            Status accountStatus = (Status) zac.zaa(parcel, Status.CREATOR);
            GoogleSignInAccount account = (GoogleSignInAccount) zac.zaa(parcel, GoogleSignInAccount.CREATOR);
            break;

        case 4: // '\004'
            Status status = (Status) zac.zaa(parcel, Status.CREATOR);
            break;

        case 6: // '\006'
            Status otherStatus = (Status) zac.zaa(parcel, Status.CREATOR);
            break;

        case 9: // '\t'
            GrantedScopes grantedScopes = (GrantedScopes) zac.zaa(parcel, GrantedScopes.CREATOR);
            break;
        }
        // Every code that reaches this point gets an empty reply with no exception, so the remote
        // caller sees the call as successful.
        parcel1.writeNoException();
        return true;
    }

    public SignInCallbacksStub() {
        // The descriptor must match the interface name the remote caller writes into its parcels.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }
}
