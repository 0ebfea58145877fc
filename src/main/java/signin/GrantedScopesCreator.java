package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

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
        stop = SafeParcelReader.validateObjectHeader(in);
        // Both fields stay null if absent, so a parcel without field 2 yields a GrantedScopes
        // whose getStatus returns Status.RESULT_CANCELED.
        scopes = null;
        alternateToken = null;
        while (in.dataPosition() < stop) {
            int pos = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(pos)) {
                case 1: // '\001'
                    scopes = SafeParcelReader.createStringList(in, pos);
                    break;

                case 2: // '\002'
                    alternateToken = SafeParcelReader.createString(in, pos);
                    break;

                default:
                    // Fields with unknown ids are skipped rather than rejected.
                    SafeParcelReader.skipUnknownField(in, pos);
                    break;
            }
        }
        // Checks that reading ended exactly at the header's end offset.
        SafeParcelReader.ensureAtEnd(in, stop);
        return new GrantedScopes(scopes, alternateToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GrantedScopes[size];
    }
}
