package signin;

import android.os.Parcel;
import android.os.Parcelable;

import resolve.ResolveRequest;
import safeparcel.ParcelReader;

public final class AccountResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        ResolveRequest payload;
        int version;
        int stop;
        // Absent fields leave a null payload and version 0.
        payload = null;
        version = 0;
        stop = ParcelReader.validateHeader(in);
        while (in.dataPosition() < stop) {
            int pos = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: // '\001'
                    version = ParcelReader.readInt(in, pos);
                    break;

                case 2: // '\002'
                    payload = ParcelReader.createParcelable(in, pos, ResolveRequest.CREATOR);
                    break;

                default:
                    // Unknown field ids are skipped, so readers tolerate parcels that carry more
                    // fields.
                    ParcelReader.skipField(in, pos);
                    break;
            }
        }
        // Checks that the fields neither overran nor fell short of the declared end.
        ParcelReader.ensureAtEnd(in, stop);
        return new AccountResponse(version, payload);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountResponse[size];
    }
}
