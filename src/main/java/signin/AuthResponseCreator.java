package signin;

import android.os.Parcel;
import android.os.Parcelable;

import resolve.ResolveResult;
import safeparcel.ParcelReader;

public final class AuthResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        ResolveResult credential;
        u0.a_2 account;
        int version;
        int stop;
        // Absent fields keep these defaults, so getAccount and getCredential can return null and
        // version can be 0.
        credential = null;
        account = null;
        version = 0;
        stop = ParcelReader.validateHeader(in);
        while (in.dataPosition() < stop) {
            int pos = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: // '\001'
                    version = ParcelReader.readInt(in, pos);
                    break;

                case 2: // '\002'
                    account = ParcelReader.createParcelable(in, pos, u0.a_2.CREATOR);
                    break;

                case 3: // '\003'
                    credential = ParcelReader.createParcelable(in, pos, ResolveResult.CREATOR);
                    break;

                default:
                    // Unknown ids are skipped so senders with extra fields still decode.
                    ParcelReader.skipField(in, pos);
                    break;
            }
        }
        // Checks that reading ended exactly at the declared end offset.
        ParcelReader.ensureAtEnd(in, stop);
        return new AuthResponse(version, account, credential);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthResponse[size];
    }

    public AuthResponseCreator() {
    }
}
