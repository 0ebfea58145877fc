package ble.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceBundleTest {

    @Test
    public void builderKeepsEachValueUnderItsOwnGetter() {
        byte[] serial = {1}, protocol = {2}, firmware = {3}, result = {4}, hash = {5}, id = {6};
        ResourceBundle bundle = new ResourceBundle.ResourceBundleBuilder()
                .setSerialNumber(serial).setProtocolVersion(protocol).setFirmwareInfo(firmware)
                .setResultCode(result).setBuildHash(hash).setResourceId(id).setWritable().build();

        assertArrayEquals(serial, bundle.getSerialNumber());
        assertArrayEquals(protocol, bundle.getProtocolVersion());
        assertArrayEquals(firmware, bundle.getFirmwareInfo());
        assertArrayEquals(result, bundle.getResultCode());
        assertArrayEquals(hash, bundle.getBuildHash());
        assertArrayEquals(id, bundle.getResourceId());
        assertTrue(bundle.isWritable());
        assertFalse(bundle.hasScanData());
    }
}
