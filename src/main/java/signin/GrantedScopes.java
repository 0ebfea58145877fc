/*
 * A SafeParcelable Result that holds a list of scope strings and a token, written as fields 1 and
 * 2 and read back by GrantedScopesCreator. Implementing Result lets it be returned where a
 * status-bearing result is expected. SignInCallbacksStub unmarshals it in transaction 9.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class GrantedScopes extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<GrantedScopes> CREATOR = new GrantedScopesCreator();
    private final List<String> scopes;
    private final String token;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeStringList(out, 1, scopes, false);
        SafeParcelWriter.writeString(out, 2, token, false);
        SafeParcelWriter.finishObjectHeader(out, pos);
    }

    @Override
    public final Status getStatus() {
        // Status depends only on the token: a null token gives Status.RESULT_CANCELED even when
        // scopes are present.
        if (token != null)
            return Status.RESULT_SUCCESS;
        return Status.RESULT_CANCELED;
    }

    /**
     * Keeps the given list reference as is, without copying it, so later changes the caller makes
     * to that list show through.
     */
    public GrantedScopes(List<String> scopes, String token) {
        this.scopes = scopes;
        this.token = token;
    }

}
