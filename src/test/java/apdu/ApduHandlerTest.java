package apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import app.ble.util.AppUtil;
import app.registry.ComponentRegistry;
import app.resource.BasicListener;
import ble.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApduHandlerTest {

    @Test
    public void unsupportedProtocolVersionIsError273() {
        AppUtil.setContext(RuntimeEnvironment.getApplication());
        AppUtil.onInitialized();
        Recorder recorder = new Recorder();
        ComponentRegistry.getInstance().register(new BasicListener(recorder));
        byte[] select = {0, (byte) 0xA4, 0, 0, 13, 8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3, 3, 0, 0};
        assertArrayEquals(ApduCommand.SW_INS_NOT_SUPPORTED, new ApduHandler().process(select));
        assertEquals("error 273", recorder.events.get(0));
    }
}
