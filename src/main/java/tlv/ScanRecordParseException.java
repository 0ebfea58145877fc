package tlv;

/**
 * Thrown when an AD structure (length, type, data) runs past the end of its buffer.
 */
public class ScanRecordParseException extends Exception {

    public ScanRecordParseException(String message) {
        super(message);
    }
}
