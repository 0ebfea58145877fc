/*
 * init stores the application context in AppUtil, and getInstance reads it when first building the
 * single shared HmacSha1Crypto, so init belongs before the first getInstance.
 */
package app.crypto;

import android.content.Context;

import app.ble.util.AppUtil;

public class CryptoFactory {

	private static Crypto instance;

	
	public synchronized static Crypto getInstance() {
		if (instance == null) {
			instance = new HmacSha1Crypto(AppUtil.getContext());
		}
		
		return instance;
	}


	public synchronized static void init(Context context)
	{
		AppUtil.setContext(context.getApplicationContext());

	}
	
	
}
