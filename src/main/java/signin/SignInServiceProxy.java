package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelHelper;

public final class SignInServiceProxy extends BaseProxy {

    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Sends transaction 12 with the request first, then the callback binder. The order is part of
     * the wire format.
     */
    public final void signIn(AccountResponse request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, request);
        ParcelHelper.writeStrongBinder(parcel, callbacks);
        sendTransaction(12, parcel);
    }
}
