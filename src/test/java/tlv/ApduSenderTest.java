package tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ApduSenderTest {

    @Test
    public void perTlvBlocksAreReportedOnceRead() throws Exception {
        byte[] data = {2, 53, 9, 3, 57, 1, 2};
        List<byte[]> sent = new ArrayList<>();
        ApduSender sender = new ApduSender(data, true, 240, true, sent::add);
        assertArrayEquals(new byte[] {0x61, 3}, sender.getStatusWord());
        byte[] block = new byte[3];
        sender.read(block, 0, 3);
        assertArrayEquals(new byte[] {53, 9}, sent.get(0));
        assertEquals(4, sender.available());
    }

    @Test(expected = ScanRecordParseException.class)
    public void truncatedTlvIsRefused() throws Exception {
        AdStructure.parse(new byte[] {5, 1, 2});
    }
}
