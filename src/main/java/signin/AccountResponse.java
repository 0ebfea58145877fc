package signin;

import android.os.Parcel;
import android.os.Parcelable;

import resolve.ResolveRequest;
import safeparcel.AbstractParcelable;
import safeparcel.ParcelWriter;

/**
 * Request sent by SignInServiceProxy.signIn. Field 1 is the version and field 2 the ResolveRequest
 * payload.
 */
public final class AccountResponse extends AbstractParcelable {
    public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
    final int version;
    final ResolveRequest payload;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int pos = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeParcelable(dest, 2, payload, flags, false);
        ParcelWriter.finishHeader(dest, pos);
    }

    /**
     * Package-private, so code outside signin gets instances through CREATOR.
     */
    AccountResponse(int version, ResolveRequest payload) {
        this.version = version;
        this.payload = payload;
    }
}
