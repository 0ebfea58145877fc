/*
 * Client side of the ISignInService Binder interface. signIn puts the AccountResponse request and
 * the callbacks object into a parcel obtained from the base class and sends it as transaction code
 * 12. Results come back through SignInCallbacks.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa {

    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(AccountResponse request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = zaa();
        zac.zad(parcel, request);
        zac.zae(parcel, callbacks);
        zac(12, parcel);
    }
}
