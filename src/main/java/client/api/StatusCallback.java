/*
 * Binder interface delivering a Status; its stub answers transaction code 1 by reading a Status
 * from the incoming parcel and passing it to onResult.
 */
package client.api;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public interface StatusCallback extends IInterface {
    void onResult(Status status);

    abstract class StatusCallbackStub extends zab implements StatusCallback {
        @Override
        protected final boolean zaa(int code, Parcel parcel, Parcel reply, int flags) {
            // Any other code is reported as not handled by this method.
            if (code != 1) {
                return false;
            }
            onResult((Status) zac.zaa(parcel, Status.CREATOR));
            return true;
        }

        public StatusCallbackStub() {
            super("com.google.android.gms.common.api.internal.IStatusCallback");
        }
    }
}
