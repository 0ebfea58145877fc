package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the end offset of this object's data; the loop below reads up to it.
        int stop = ParcelReader.validateHeader(parcel);
        // Fields missing from the parcel keep these defaults: 0, 0 and null.
        int version = 0;
        int status = 0;
        Intent resolution = null;
        while (parcel.dataPosition() < stop) {
            int pos = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(pos)) {
            case 1: // '\001'
                version = ParcelReader.readInt(parcel, pos);
                break;
            case 2: // '\002'
                status = ParcelReader.readInt(parcel, pos);
                break;
            case 3: // '\003'
                resolution = ParcelReader.createParcelable(parcel, pos, Intent.CREATOR);
                break;
            default:
                // Unknown ids are skipped, so parcels with extra fields still read.
                ParcelReader.skipField(parcel, pos);
                break;
            }
        }
        // Checks that reading ended exactly at the end offset.
        ParcelReader.ensureAtEnd(parcel, stop);
        return new SignInResponse(version, status, resolution);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResponse[i];
    }
}
