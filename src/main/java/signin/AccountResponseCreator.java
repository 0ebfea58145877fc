/*
 * Rebuilds an AccountResponse from a parcel by walking its tagged fields up to the end offset
 * given by the object header. Field 1 sets the version and field 2 the payload. Unknown ids are
 * skipped, so extra fields do not break reading, and fields that never appear keep their defaults
 * of 0 and null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        zat payload;
        int version;
        int stop;
        payload = null;
        version = 0;
        stop = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < stop) {
            int pos = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: // '\001'
                    version = SafeParcelReader.readInt(in, pos);
                    break;

                case 2: // '\002'
                    payload = SafeParcelReader.createParcelable(in, pos, zat.CREATOR);
                    break;

                default:
                    SafeParcelReader.skipUnknownField(in, pos);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, stop);
        return new AccountResponse(version, payload);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResponse[size];
    }
}
