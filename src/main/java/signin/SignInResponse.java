/*
 * A SafeParcelable Result that carries a version, an int status code and an optional resolution
 * Intent. They are written as fields 1, 2 and 3 and read back by SignInResponseCreator.
 * SignInCallbacksStub unmarshals it in transaction 3.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable implements Result {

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

    public SignInResponse()
    {
        // Yields version 2, status 0 and no Intent, so getStatus on such an object reports
        // success.
        this(2, 0, null);
    }

    @Override
    public final Status getStatus() {
        // Only status code 0 maps to Status.RESULT_SUCCESS; every other code gives Status.RESULT_CANCELED.
        if (statusCode == 0)
            return Status.RESULT_SUCCESS;
        return Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int pos = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, version);
        SafeParcelWriter.writeInt(dest, 2, statusCode);
        // A null resolution is allowed. With the last argument false, nothing is written for field
        // 3, and the reader then leaves it null.
        SafeParcelWriter.writeParcelable(dest, 3, resolution, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, pos);
    }
}
