package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import app.ble.util.AppUtil;
import app.ble.util.Preferences;
import app.logic.MainLogic;
import app.registry.ComponentRegistry;
import app.resource.BasicListener;
import fi.oblenex.service.resource.communication.NFCService;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class BleResourceServiceTest {

    private final Recorder recorder = new Recorder();
    private StandInLock lock;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.setContext(app);
        AppUtil.onInitialized();
        ReflectionHelpers.setStaticField(BleResourceService.class, "instance", null);
        // a store that an earlier test filled (a logged-in user's tokens) is not this device's
        ReflectionHelpers.setStaticField(app.database.PreferenceStore.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ComponentRegistry.getInstance().register(new BasicListener(recorder));
        lock = StandInLock.fromSeed(Paths.get("stubs/server/seed.json"), "0A1B2C3D4E5F6071");
        // the lock's token as the server issued it, kept where the app looks for a token
        Preferences.getInstance().putString("factory.token", "3q2+7wABAgM=");
    }

    private void runUntilDone() throws InterruptedException {
        for (int i = 0; i < 500 && !(lock.isDone() && recorder.events.contains("disconnected")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private void scanAndOpen() throws InterruptedException {
        BleResourceService.startScanAll();
        lock.advertise(BluetoothAdapter.getDefaultAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        runUntilDone();
    }

    @Test
    public void scanFindsTheLockAndItsTokenOpensIt() throws Exception {
        scanAndOpen();
        assertEquals("found " + lock.mac, recorder.events.get(0));
        assertTrue(recorder.events.toString(), recorder.events.contains("granted"));
        assertTrue(lock.granted);
    }

    @Test
    public void aWrongTokenIsRefused() throws Exception {
        Preferences.getInstance().putString("factory.token", "AAECAwQFBgc=");
        scanAndOpen();
        assertTrue(recorder.events.toString(), recorder.events.contains("denied"));
        assertEquals(false, lock.granted);
    }

    @Test
    public void aBadMacIsReportedAndNotConnected() {
        BleResourceService.connect("lock-1");
        ShadowLooper.idleMainLooper();
        assertEquals("[connectionError -11]", recorder.events.toString());
    }

    @Test
    public void withoutLocationPermissionTheScanIsRefusedAndNotStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleResourceService.startScanAll();
        lock.advertise(BluetoothAdapter.getDefaultAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("[error -1]", recorder.events.toString());
    }

    @Test
    public void nfcReaderOpensWithTheToken() throws Exception {
        Preferences.getInstance().putString("login.status", "true");
        // the SDK is initialized, as the app's start leaves it; NFC is paused until then
        ReflectionHelpers.setStaticField(MainLogic.class, "initialized", true);
        IBinder card = Robolectric.setupService(NFCService.class).onBind(new Intent());
        lock.tap(card);
        for (int i = 0; i < 500 && !recorder.events.contains("disconnected"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(recorder.events.toString(), recorder.events.contains("granted"));
    }
}
