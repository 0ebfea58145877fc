package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import api.StatusResult;
import safeparcel.AbstractParcelable;
import safeparcel.ParcelWriter;

/**
 * Granted scopes plus a token. Field 1 is the scope list and field 2 the token, matching
 * GrantedScopesCreator.
 */
public final class GrantedScopes extends AbstractParcelable implements StatusResult {
    public static final Parcelable.Creator<GrantedScopes> CREATOR = new GrantedScopesCreator();
    private final List<String> scopes;
    private final String token;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = ParcelWriter.beginHeader(out);
        ParcelWriter.writeStringList(out, 1, scopes, false);
        ParcelWriter.writeString(out, 2, token, false);
        ParcelWriter.finishHeader(out, pos);
    }

    @Override
    public final Status getStatus() {
        // Status depends only on the token: a null token gives Status.n even when scopes are
        // present.
        if (token != null)
            return Status.j;
        return Status.n;
    }

    public GrantedScopes(List<String> scopes, String token) {
        this.scopes = scopes;
        this.token = token;
    }

}
