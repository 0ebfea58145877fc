/*
 * Manages an RSA key pair held in the Android keystore under the alias "oblenex.user_cert", and
 * the operations built on it. generateKeys creates the pair only when that alias is absent. It
 * then runs device attestation on the "CryptoHandler" handler and stores the result in preferences
 * under "attestation", or, if the pair already existed, replays the stored value. Subclasses call
 * decrypt and unwrapKey, which use the pair's private key to recover a wrapped secret. Every
 * keystore access goes through getKeyStore, which loads the store before returning it.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public abstract class BaseCrypto implements Crypto {

	private Context context;
	/**
	 * Left null when the constructor's getInstance call throws, because that error is only logged
	 * there.
	 */
	private KeyStore keyStore = null;



	/**
	 * Construction never fails on a keystore error: the exception is logged and swallowed.
	 */
	public BaseCrypto(Context context) {
		try {
			this.context = context;
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException ex) {
			AppUtil.logError("BaseCrypto", ex.getMessage(), ex);
		}
	}


	/**
	 * Iterates every alias in the keystore, not only the ones this class creates. A failure
	 * partway is rethrown as CryptoException, and entries already deleted stay deleted.
	 */
	@Override
	public void deleteKeys() throws CryptoException {
		try {
			KeyStore store = getKeyStore();
			Enumeration<String> entries = store.aliases();
			while (entries.hasMoreElements()) {
				String entry = entries.nextElement();
				AppUtil.logInfo("BaseCrypto", "Deleting '"+entry+"'");
				store.deleteEntry(entry);
			}
			
			// The preference entries tied to the deleted keys are reset by storing null.
			Preferences.getInstance().put("attestation", null);
			Preferences.getInstance().put("oblenex.user_key", null);

		} catch (Exception ex) {
			AppUtil.logError("BaseCrypto", ex.getMessage(), ex);
			throw new CryptoException(ex.getMessage());	

		}
	}


	/**
	 * Returns as soon as a task is posted, and the outcome arrives later through the callback.
	 * Only failures before posting surface as CryptoException.
	 */
	@Override
	public final synchronized void generateKeys(final CryptoCallback callback) throws CryptoException 
	{
		try {
			if (!hasUserCertificate()) {
				AppUtil.logInfo("BaseCrypto", "Generating key pair...");

				// The certificate is valid from now until ten years later. startTime must be read
				// before add mutates the calendar; otherwise both dates would be the end date.
				Calendar start = Calendar.getInstance();
				Date startTime = start.getTime();
				start.add(Calendar.YEAR, 10);
				Date endTime = start.getTime();

				KeyPairGenerator keyGen;
				// Below API 23 the older KeyPairGeneratorSpec is used. The later branches fix
				// encryption and decryption to PKCS#1 padding with ECB, matching the
				// "RSA/ECB/PKCS1Padding" cipher in decrypt and unwrapKey.
				if (Build.VERSION.SDK_INT < 23) {
					KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(getContext())
						.setAlias("oblenex.user_cert")
						.setKeyType("RSA")
						.setKeySize(2048)
						.setSubject(new X500Principal("CN=Example Keys"))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(startTime)
						.setEndDate(endTime)
						.setEncryptionRequired()
						.build();
					keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					keyGen.initialize(spec);
					keyGen.generateKeyPair();

				} else if (Build.VERSION.SDK_INT == 23) {
					keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
					keyGen.initialize(new KeyGenParameterSpec.Builder(
						"oblenex.user_cert",
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setCertificateSerialNumber(BigInteger.ONE)
						.setKeySize(2048)
						.setCertificateNotBefore(startTime)
						.setCertificateNotAfter(endTime)
						.setCertificateSerialNumber(BigInteger.ONE)
						.setCertificateSubject(new X500Principal("CN=Example Keys"))
						.setRandomizedEncryptionRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
						.build());	
					keyGen.generateKeyPair();			

				} else if (Build.VERSION.SDK_INT >= 24) {
					keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
					keyGen.initialize(new KeyGenParameterSpec.Builder(
						"oblenex.user_cert",
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setCertificateSerialNumber(BigInteger.ONE)
						.setKeySize(2048)
						.setCertificateNotBefore(startTime)
						.setCertificateNotAfter(endTime)
						.setCertificateSerialNumber(BigInteger.ONE)
						.setCertificateSubject(new X500Principal("CN=Example Keys"))
						.setRandomizedEncryptionRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
						.build());
					keyGen.generateKeyPair();			
				} 

				// Attestation runs on the "CryptoHandler" handler. Any exception there is logged
				// and reported as a null result, so the callback is still called.
				AppUtil.getHandler("CryptoHandler").post(new Runnable() {
					@Override
					public void run() {
						try {
							AppUtil.logInfo("BaseCrypto", "Generating device attestation...");
							attestDevice(callback);
						} catch (Exception ex) {
							AppUtil.logError("BaseCrypto", ex.getMessage(), ex);
							callback.onResult(null);
						}
					}

				});	

			} else
				AppUtil.getHandler("CryptoHandler").post(new Runnable() {
					@Override
					public void run() {
						// The stored attestation is posted on the same handler, so both branches
						// deliver the result asynchronously in the same way.
						callback.onResult(Preferences.getInstance().get("attestation"));
					}

				});	


		} catch (Exception ex) {
			// Failures in the alias check or key generation get a "Keypair generation failed"
			// prefix, and nothing is posted in that case.
			AppUtil.logError("BaseCrypto", ex.getMessage(), ex);
			throw new CryptoException("Keypair generation failed: "+ex.getMessage());
		}				
	}
	


	/**
	 * KeyStore.getCertificate returns null when the alias is absent, so a missing pair gives null
	 * rather than an exception.
	 */
	@Override
	public synchronized Certificate getCertificate() throws CryptoException {
		try {
			return getKeyStore().getCertificate("oblenex.user_cert");

		} catch (Exception ex) {
			throw new CryptoException("Certificate not available, call Crypto.init() first", ex);
		}
	}	


	/**
	 * The private key is fetched with a null password, as the Android keystore expects. doFinal
	 * throws BadPaddingException if the data was not encrypted with the matching public key.
	 */
	protected synchronized byte[] decrypt(byte[] wrapped) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, getKeyStore().getKey("oblenex.user_cert", null));
		return cipher.doFinal(wrapped);				
	}


	/**
	 * A KeyStore must be loaded before it is queried. Loading on every call lets each method see
	 * entries added or deleted since the last access.
	 */
	protected KeyStore getKeyStore() throws IOException, NoSuchAlgorithmException, CertificateException {
		keyStore.load(null);
		return keyStore;
	}


	/**
	 * The blob is unwrapped as an HmacSHA1 secret key. A key whose bytes are all 0x00 or all 0xFF
	 * is rejected with InvalidKeyException, so no such key reaches configure or sign.
	 */
	protected SecretKey unwrapKey(byte[] wrapped) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.UNWRAP_MODE, getKeyStore().getKey("oblenex.user_cert", null));
		SecretKey key = (SecretKey)cipher.unwrap(wrapped, "HmacSHA1", Cipher.SECRET_KEY);

		if (AppUtil.isAllZero(key.getEncoded()) || AppUtil.isAllBytes((byte)0xFF, key.getEncoded()))
			throw new InvalidKeyException("Bad key");
		else
			return key;

	}	


	/**
	 * Hashes the DER encoding of the RSA certificate with SHA-256 and passes the 32-byte digest
	 * on. If the alias has no certificate, cert is null and getEncoded throws; generateKeys
	 * reports that as a null result.
	 */
	private void attestDevice(final CryptoCallback callback) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		X509Certificate cert = (X509Certificate)getKeyStore().getCertificate("oblenex.user_cert");
		MessageDigest md = MessageDigest.getInstance("SHA256");
		md.reset();
		md.update(cert.getEncoded());

		DeviceAttestation.performAttestation(getContext(), md.digest(), new DeviceAttestation.AttestationCallback() {
			@Override
			public void onAttestation(final String msg) {
				// The result is stored before the caller is told, so getAttestation returns it by
				// the time the callback runs.
				Preferences.getInstance().put("attestation", msg);

				callback.onResult(msg);
			}

		});
	}


	/**
	 * Reads the stored value only and never touches the keystore.
	 */
	@Override
	public synchronized String getAttestation() {
		return Preferences.getInstance().get("attestation");
	}


	protected Context getContext() {
		return context;
	}

	
	/**
	 * Checks only the RSA alias; whether the HMAC key is present is answered by hasKeys.
	 */
	protected boolean hasUserCertificate() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		
		if (getKeyStore().containsAlias("oblenex.user_cert"))
			return true;
		else
			return false;
			
	}	
	

}
