/*
 * Contract for the app's key handling: generate an RSA pair and attestation, configure an HMAC key
 * from a wrapped blob, sign messages, and delete keys.
 */
package app.crypto;

import java.security.cert.Certificate;

public interface Crypto
{

	
	boolean hasKeys();
	
	void configure(byte[] wrapped) throws CryptoException;
	
	void generateKeys(CryptoCallback callback) throws CryptoException;

	Certificate getCertificate() throws CryptoException;
	
	void deleteKeys() throws CryptoException;

	byte[] sign(byte[] message) throws CryptoException;
	
	String getAttestation();

	interface CryptoCallback {
		
		void onResult(String attestation);
	}	


}
