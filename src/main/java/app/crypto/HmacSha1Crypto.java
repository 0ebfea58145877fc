/*
 * Installs an HMAC-SHA1 key that arrives RSA-wrapped, and signs with it. configure unwraps the
 * blob with the keystore's RSA private key, so generateKeys must have created the pair first. On
 * API 23 and above, the plain key is imported into the keystore under "oblenex.user_key" for
 * signing only. Older versions keep the wrapped bytes as Base64 in preferences and unwrap them
 * again on each sign. hasKeys checks whichever of the two stores applies.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import java.security.KeyStore;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class HmacSha1Crypto extends BaseCrypto {

	
	public HmacSha1Crypto(Context context) {
		super(context);
	}

	@Override
	public void configure(byte[] wrapped) throws CryptoException {
		try {
			AppUtil.logInfo("HmacSHA1Crypto", "Configuring Crypto for HmacSHA1...");

	        SecretKey hmacKey = unwrapKey(wrapped);
			if (Build.VERSION.SDK_INT < 23) { 
				AppUtil.logInfo("HmacSHA1Crypto", "Not using KeyStore to store the key (older than Android M)");
				// The decrypted bytes are discarded; this call only has to succeed before the blob
				// is saved.
				decrypt(wrapped);
				Preferences.getInstance().put("oblenex.user_key", AppUtil.bytesToBase64(wrapped));	        	

			} else {
				AppUtil.logInfo("HmacSHA1Crypto", "Using KeyProtection (Android M or newer)");
				KeyProtection protection = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
					.setRandomizedEncryptionRequired(true)
					.build();    
				getKeyStore().setEntry("oblenex.user_key", new KeyStore.SecretKeyEntry(hmacKey), protection);
			}

			// Test the key
			sign("ExampleTestingSigning".getBytes());

		} catch (Exception ex) {
			AppUtil.logError("HmacSHA1Crypto", ex.getMessage(), ex);
			throw new CryptoException(ex.getMessage());

		}
	}


	/**
	 * Any error while checking is logged and reported as false rather than thrown.
	 */
	@Override
	public synchronized boolean hasKeys() {
		try {
			if (Build.VERSION.SDK_INT < 23) 
				return Preferences.getInstance().get("oblenex.user_key") != null ? true : false;
			else
				return getKeyStore().containsAlias("oblenex.user_key");

		} catch (Exception ex) {
			AppUtil.logError("HmacSHA1Crypto", ex.getMessage(), ex);
			return false;
		}
	}


	/**
	 * Produces a 20-byte HMAC-SHA1 tag. Before API 23, every call repeats the RSA unwrap of the
	 * stored blob; from API 23, the key comes straight from the keystore entry written by
	 * configure.
	 */
	@Override
	public byte[] sign(byte[] message) throws CryptoException {
		try {
			if (Build.VERSION.SDK_INT < 23) {
				SecretKey hmacKey = unwrapKey(AppUtil.base64ToBytes(Preferences.getInstance().get("oblenex.user_key")));

			    Mac sha1_HMAC = Mac.getInstance("HmacSHA1");				
			    sha1_HMAC.init(hmacKey);
				return sha1_HMAC.doFinal(message);
			} else {
				SecretKey hmacKey = (SecretKey)getKeyStore().getKey("oblenex.user_key", null);

			    Mac sha1_HMAC = Mac.getInstance("HmacSHA1");				
			    sha1_HMAC.init(hmacKey);
				return sha1_HMAC.doFinal(message);
			}

		} catch (Exception ex) {
			AppUtil.logError("HmacSHA1Crypto", ex.getMessage(), ex);
			throw new CryptoException(ex.getMessage());

		}
	}


}
