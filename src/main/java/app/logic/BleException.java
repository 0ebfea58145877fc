package app.logic;

/**
 * Checked failure of a MainLogic step. The result names the outcome (a RESULT_* string from the
 * server layer, or the cause's message) and is what callers map to their error codes.
 */
public class BleException extends Exception {

    private String result;

    public BleException(String message) {
        super(message);
    }

    /** Keeps the cause's message, so a wrapped result code stays readable as the message. */
    public BleException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public BleException setResult(String result) {
        this.result = result;
        return this;
    }

    public String getResult() {
        return result;
    }
}
