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

    public BleException(Throwable cause) {
        super(cause);
    }

    public BleException setResult(String result) {
        this.result = result;
        return this;
    }

    public String getResult() {
        return result;
    }
}
