/*
 * Carries a version number and a payload over Binder in the SafeParcelable format. writeToParcel
 * tags version as field 1 and payload as field 2 inside an object header, and
 * AccountResponseCreator reads them back by the same ids. SignInServiceProxy.signIn sends it as
 * the request.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AccountResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
    final int version;
    final zat payload;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, version);
        SafeParcelWriter.writeParcelable(dest, 2, payload, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, pos);
    }

    AccountResponse(int version, zat payload) {
        this.version = version;
        this.payload = payload;
    }
}
