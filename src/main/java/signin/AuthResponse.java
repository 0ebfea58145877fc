/*
 * Holds the result passed to SignInCallbacks.onResult: a version, a ConnectionResult and a zav
 * value. They are exchanged as SafeParcelable fields 1, 2 and 3. If an id changes here but not in
 * AuthResponseCreator, the reader skips that field or assigns it to the wrong one.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AuthResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AuthResponse> CREATOR = new AuthResponseCreator();
    final int version;
    private final zav credential;
    private final ConnectionResult account;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, version);
        SafeParcelWriter.writeParcelable(out, 2, account, flags, false);
        // Field 3 is written after field 2, but the reader matches fields by id, so their order in
        // the parcel does not matter.
        SafeParcelWriter.writeParcelable(out, 3, credential, flags, false);
        SafeParcelWriter.finishObjectHeader(out, pos);
    }

    AuthResponse(int version, ConnectionResult account, zav credential) {
        this.version = version;
        this.account = account;
        this.credential = credential;
    }

    public final ConnectionResult getAccount() {
        return account;
    }

    public final zav getCredential() {
        return credential;
    }
}
