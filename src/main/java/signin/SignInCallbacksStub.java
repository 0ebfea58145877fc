package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import binder.BaseStub;
import binder.ParcelHelper;

/**
 * Receiver side of the ISignInCallbacks binder interface. The descriptor passed to super must
 * match the one the sender writes.
 */
public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel1, int j) {
        // Unknown transaction codes return false so the base class can handle them.
        switch (i) {
        default:
            return false;

        // Only code 8 reaches onResult.
        case 8: // '\b'
            AuthResponse response = ParcelHelper.readParcelable(parcel, AuthResponse.CREATOR);
            onResult(response);
            break;

        case 3: // '\003'
            u0.a_2 connectionResult = ParcelHelper.readParcelable(parcel, u0.a_2.CREATOR);
            SignInResponse signInResponse = ParcelHelper.readParcelable(parcel, SignInResponse.CREATOR);
            break;

        case 7: // '\007'
            Status accountStatus = ParcelHelper.readParcelable(parcel, Status.CREATOR);
            GoogleSignInAccount account = ParcelHelper.readParcelable(parcel, GoogleSignInAccount.CREATOR);
            break;

        case 4: // '\004'
            Status status = ParcelHelper.readParcelable(parcel, Status.CREATOR);
            break;

        case 6: // '\006'
            Status otherStatus = ParcelHelper.readParcelable(parcel, Status.CREATOR);
            break;

        case 9: // '\t'
            GrantedScopes grantedScopes = ParcelHelper.readParcelable(parcel, GrantedScopes.CREATOR);
            break;
        }
        // Every handled code gets an empty reply with no exception.
        parcel1.writeNoException();
        return true;
    }

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }
}
