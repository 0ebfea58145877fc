package app.crypto;

/**
 * A key store or cipher operation of the app's Crypto failed.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
