package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import api.StatusResult;
import safeparcel.AbstractParcelable;
import safeparcel.ParcelWriter;

/**
 * Result of a sign-in step, carried as a versioned parcel. Field ids 1 to 3 must match those read
 * by SignInResponseCreator.
 */
public final class SignInResponse extends AbstractParcelable implements StatusResult {

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    final int version;
    private int statusCode;
    private Intent resolution;

    SignInResponse(int version, int statusCode, Intent resolution)
    {
        this.version = version;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /**
     * Defaults to version 2, status code 0 and no resolution intent.
     */
    public SignInResponse()
    {
        this(2, 0, null);
    }

    @Override
    public final Status getStatus() {
        // Only status code 0 maps to Status.j; every other code gives Status.n.
        if (statusCode == 0)
            return Status.j;
        return Status.n;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int pos = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeInt(dest, 2, statusCode);
        ParcelWriter.writeParcelable(dest, 3, resolution, flags, false);
        ParcelWriter.finishHeader(dest, pos);
    }
}
