package apdu;

/**
 * A command APDU that cannot be processed (bad class, command or length).
 */
public class ApduException extends Exception {

    public ApduException(String message) {
        super(message);
    }
}
