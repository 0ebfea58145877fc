package tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a scan record or an APDU TLV list: a length byte (type plus data), a type
 * byte and the data.
 */
public class AdStructure {

    private final byte type;
    private final byte[] data;

    /**
     * Reads the structure that starts at offset.
     */
    public AdStructure(byte[] bytes, int offset) throws ScanRecordParseException {
        int length = offset < bytes.length ? bytes[offset] & 0xFF : 0;
        if (length == 0 || offset + length >= bytes.length) {
            throw new ScanRecordParseException("Bad AD structure at " + offset + " of " + bytes.length);
        }
        this.type = bytes[offset + 1];
        this.data = Arrays.copyOfRange(bytes, offset + 2, offset + 1 + length);
    }

    /**
     * Reads every structure in order; a zero length byte ends the list (padding).
     */
    public static List<AdStructure> parse(byte[] bytes) throws ScanRecordParseException {
        List<AdStructure> list = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length && bytes[offset] != 0) {
            AdStructure ad = new AdStructure(bytes, offset);
            list.add(ad);
            offset += ad.data.length + 2;
        }
        return list;
    }

    public byte getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
