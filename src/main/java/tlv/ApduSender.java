package tlv;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Response data waiting for the reader's GET RESPONSE commands. The data (a TLV list) is cut into
 * blocks of whole TLVs of at most blockMtu bytes; the status word tells the reader the size of the
 * next block (61 xx), or 90 00 when all was read. Blocks are cut the same way over BLE and NFC
 * (the ble flag).
 */
public class ApduSender {

    public interface SentListener {
        void onSent(byte[] tlv);
    }

    private final LinkedList<byte[]> blocks = new LinkedList<>();
    private final SentListener listener;
    private final boolean perTlv;
    private int position = 0;

    public ApduSender(byte[] data, boolean ble, int blockMtu) throws ScanRecordParseException {
        this(data, ble, blockMtu, false, null);
    }

    /**
     * With perTlv set, every TLV goes in a block of its own, and the listener hears of each one
     * (type and data) once the reader has read it.
     */
    public ApduSender(byte[] data, boolean ble, int blockMtu, boolean perTlv, SentListener listener) throws ScanRecordParseException {
        this.listener = listener;
        this.perTlv = perTlv;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        int offset = 0;
        for (AdStructure ad : AdStructure.parse(data)) {
            int size = ad.getData().length + 2;
            if (block.size() > 0 && (perTlv || block.size() + size > blockMtu)) {
                blocks.add(block.toByteArray());
                block.reset();
            }
            block.write(data, offset, size);
            offset += size;
        }
        if (block.size() > 0) {
            blocks.add(block.toByteArray());
        }
    }

    /**
     * Bytes left in the current block.
     */
    public int available() {
        return blocks.isEmpty() ? 0 : blocks.getFirst().length - position;
    }

    public byte[] getStatusWord() {
        int next = available();
        return next == 0 ? new byte[] {(byte) 0x90, 0} : new byte[] {0x61, (byte) next};
    }

    public int read(byte[] buffer, int offset, int length) {
        if (blocks.isEmpty()) {
            return 0;
        }
        byte[] block = blocks.getFirst();
        System.arraycopy(block, position, buffer, offset, length);
        position += length;
        if (position == block.length) {
            blocks.removeFirst();
            position = 0;
            if (listener != null && perTlv) {
                listener.onSent(Arrays.copyOfRange(block, 1, block.length));
            }
        }
        return length;
    }
}
