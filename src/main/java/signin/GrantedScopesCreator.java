package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.ParcelReader;

/**
 * Implementation of the Parcelable.Creator for the Parcelable (yeah...) Java class used for deserialization from SignInCallbacks
 */
public final class GrantedScopesCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int stop;
        String alternateToken;
        ArrayList<String> scopes;
        // The end offset bounds the loop below.
        stop = ParcelReader.validateHeader(in);
        // Both fields stay null if absent, so a parcel without field 2 yields a GrantedScopes
        // whose getStatus returns Status.n.
        scopes = null;
        alternateToken = null;
        while (in.dataPosition() < stop) {
            int pos = ParcelReader.readHeader(in);
            switch (ParcelReader.getFieldId(pos)) {
                case 1: // '\001'
                    scopes = ParcelReader.createStringList(in, pos);
                    break;

                case 2: // '\002'
                    alternateToken = ParcelReader.createString(in, pos);
                    break;

                default:
                    // Fields with unknown ids are skipped rather than rejected.
                    ParcelReader.skipField(in, pos);
                    break;
            }
        }
        // Checks that reading ended exactly at the header's end offset.
        ParcelReader.ensureAtEnd(in, stop);
        return new GrantedScopes(scopes, alternateToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GrantedScopes[size];
    }
}
