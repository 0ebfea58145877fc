package signin;

import android.os.Parcel;
import android.os.Parcelable;

import resolve.ResolveResult;
import safeparcel.AbstractParcelable;
import safeparcel.ParcelWriter;

/**
 * Payload delivered to SignInCallbacks.onResult. Field ids 1 to 3 must match AuthResponseCreator.
 */
public final class AuthResponse extends AbstractParcelable {

    public static final Parcelable.Creator<AuthResponse> CREATOR = new AuthResponseCreator();
    final int version;
    private final ResolveResult credential;
    private final u0.a_2 account;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, version);
        ParcelWriter.writeParcelable(out, 2, account, flags, false);
        ParcelWriter.writeParcelable(out, 3, credential, flags, false);
        ParcelWriter.finishHeader(out, pos);
    }

    AuthResponse(int version, u0.a_2 account, ResolveResult credential) {
        this.version = version;
        this.account = account;
        this.credential = credential;
    }

    /**
     * Null when the parcel had no field 2.
     */
    public final u0.a_2 getAccount() {
        return account;
    }

    /**
     * Null when the parcel had no field 3.
     */
    public final ResolveResult getCredential() {
        return credential;
    }
}
