/*
 * Rebuilds a SignInResponse by reading tagged fields up to the end offset from the object header:
 * id 1 is the version, id 2 the status code and id 3 the resolution Intent, and other ids are
 * skipped. Defaults are 0, 0 and null, so a parcel without field 2 yields status 0, which
 * getStatus reports as success.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int stop = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int status = 0;
        Intent resolution = null;
        while (parcel.dataPosition() < stop) {
            int pos = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(pos)) {
            case 1: // '\001'
                version = SafeParcelReader.readInt(parcel, pos);
                break;
            case 2: // '\002'
                status = SafeParcelReader.readInt(parcel, pos);
                break;
            case 3: // '\003'
                resolution = SafeParcelReader.createParcelable(parcel, pos, Intent.CREATOR);
                break;
            default:
                SafeParcelReader.skipUnknownField(parcel, pos);
                break;
            }
        }
        // Throws if reading did not end exactly at the declared end, which catches a corrupt
        // length.
        SafeParcelReader.ensureAtEnd(parcel, stop);
        return new SignInResponse(version, status, resolution);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResponse[i];
    }
}
