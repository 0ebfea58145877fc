/*
 * performAttestation does not read its context or digest. It calls the callback with null after
 * 100 ms on the main handler, so generateKeys stores and reports null as the attestation.
 */
package app.crypto;

import android.content.Context;

import app.ble.util.AppUtil;

public class DeviceAttestation {
	
	public interface AttestationCallback {
		void onAttestation(String attestationStatement);

	}
	
	public synchronized static final void performAttestation(Context context, byte[] digest, final AttestationCallback callback) {
		AppUtil.logInfo("DeviceAttestation", "performAttestation");

		AppUtil.logInfo("DeviceAttestation", "WARNING: Google Play Integrity check skipped for now!");

		AppUtil.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onAttestation(null);
			}
		}, 100);

		return;
	}


}
