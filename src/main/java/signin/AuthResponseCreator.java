/*
 * Reads an AuthResponse from a parcel. After validating the object header, it loops over tagged
 * fields until the stop offset and decodes id 1 as the int version, id 2 as a ConnectionResult and
 * id 3 as a zav, using their CREATORs. Unknown ids are skipped, and absent ones leave version at 0
 * and the objects null. ensureAtEnd then checks that reading ended exactly at the declared end.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        zav credential;
        ConnectionResult account;
        int version;
        int stop;
        credential = null;
        account = null;
        version = 0;
        stop = SafeParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < stop) {
            int pos = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: // '\001'
                    version = SafeParcelReader.readInt(in, pos);
                    break;

                case 2: // '\002'
                    account = SafeParcelReader.createParcelable(in, pos, ConnectionResult.CREATOR);
                    break;

                case 3: // '\003'
                    credential = SafeParcelReader.createParcelable(in, pos, zav.CREATOR);
                    break;

                default:
                    SafeParcelReader.skipUnknownField(in, pos);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(in, stop);
        // The arguments follow the constructor's order, account before credential, which matches
        // ids 2 and 3.
        return new AuthResponse(version, account, credential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthResponse[size];
    }

    public AuthResponseCreator() {
    }
}
