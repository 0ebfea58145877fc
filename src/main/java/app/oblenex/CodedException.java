package app.oblenex;

import android.util.Log;

/**
 * Checked failure of an OblenexApi call; the code is the one the callbacks' onError receives.
 */
public class CodedException extends Exception {

    private int code;

    public CodedException(String message) {
        super(message);
    }

    public CodedException(Throwable cause) {
        super(cause);
    }

    public CodedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodedException setCode(int code) {
        this.code = code;
        return this;
    }

    public int getCode() {
        return code;
    }

    public void report() {
        Log.e("CodedException", getMessage() + " (code " + code + ")", this);
    }
}
