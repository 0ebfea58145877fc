// Stand-in (test side): a lock for the app to open, in place of the device; see the class comment.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a lock, for tests: it plays the lock's (the APDU reader's) side of a session. It
 * advertises to the app's scanner through Robolectric's Bluetooth shadows, serves the GATT service
 * 6900 (6901 resource id, 6902 first command, 6903 the app's answer, 6904 next command), and reads
 * the app as an NFC card through HostApduService's messenger. It sends SELECT, CHALLENGE (its
 * resource id, serial number, protocol version, time, manufacturer, model), MAINTENANCE (two log
 * entries) when the app asks for it, and PROTOCOL_COMPLETE; it grants access only when the app's
 * answer carries the token that the stand-in server's seed file issues for this lock. A lock being
 * installed takes the configuration steps the app writes during maintenance (53 set time, 54
 * DESFire, 49 key update, 56 resource config, 57 BLE config): after a key update it opens with
 * testToken; a step it refuses ends the session denied, with the step's type under 0x41.
 */
public class StandInLock {

    static final UUID SERVICE = UUID.fromString("00006900-0000-4000-4249-545741524453");
    static final UUID RES_ID = UUID.fromString("00006901-0000-4000-4249-545741524453");
    static final UUID INIT = UUID.fromString("00006902-0000-4000-4249-545741524453");
    static final UUID WRITE = UUID.fromString("00006903-0000-4000-4249-545741524453");
    static final UUID CONT = UUID.fromString("00006904-0000-4000-4249-545741524453");

    private enum Step { SELECT, CHALLENGE, READ_CHALLENGE, MAINTENANCE, READ_MAINTENANCE, COMPLETE, DONE }

    public final String mac;
    private final byte[] resourceId;
    private final byte[] serial;
    private byte[] token;
    /**
     * Installation: the token the lock opens with once the app has written a key update (TLV 49)
     * during maintenance; null for an installed lock.
     */
    public byte[] testToken = null;
    /** A configuration step (its TLV type, 53..57) this lock refuses; null accepts every step. */
    public Integer refuse = null;
    private Integer failedStep = null;
    /** The AID the lock selects, with its F0 prefix. */
    private final byte[] aid = {(byte) 0xF0, 8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3, 1, 4, 0};
    /** The advertised device name (the installer's scan matches it against the resource types). */
    public String name = "StandInLock";
    /** The signal strength the app's scanner sees (the nearer, the stronger). */
    public int rssi = -55;
    /** Access of the last session: null until it completed. */
    public Boolean granted = null;
    /** What the app wrote during maintenance (TLVs). */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private Step step = Step.DONE;
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

    public StandInLock(String mac, byte[] resourceId, byte[] serial, byte[] token) {
        this.mac = mac;
        this.resourceId = resourceId;
        this.serial = serial;
        this.token = token;
    }

    /** The lock with this resource id in the seed file (stubs/server/seed.json). */
    public static StandInLock fromSeed(Path seed, String resourceIdHex) throws IOException {
        JsonObject db = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : db.getAsJsonArray("resources")) {
            JsonObject r = e.getAsJsonObject();
            if (resourceIdHex.equals(r.get("resourceId").getAsString())) {
                String mac = r.get("macAddress").getAsString().replaceAll("(..)(?!$)", "$1:");
                byte[] serial = r.has("serialNumber") ? hex(r.get("serialNumber").getAsString()) : null;
                String token = r.getAsJsonArray("tokens").get(0).getAsJsonObject().get("token").getAsString();
                return new StandInLock(mac, hex(resourceIdHex), serial, Base64.decode(token, Base64.NO_WRAP));
            }
        }
        throw new IOException("No resource " + resourceIdHex + " in " + seed);
    }

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static void tlv(ByteArrayOutputStream out, int type, byte[] data) {
        if (data != null) {
            out.write(data.length + 1);
            out.write(type);
            out.write(data, 0, data.length);
        }
    }

    private static byte[] apdu(int ins, int p1, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(ins);
        out.write(p1);
        out.write(0);
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public boolean isDone() {
        return step == Step.DONE;
    }

    private byte[] firstCommand() {
        step = Step.SELECT;
        granted = null;
        failedStep = null;
        answer.reset();
        return apdu(0xA4, 0, aid);
    }

    /** The next command after the app's response, or null when the session is over. */
    private byte[] next(byte[] response) {
        int sw1 = response[response.length - 2] & 0xFF;
        if (sw1 == 0x69 || step == Step.COMPLETE || step == Step.DONE) {
            step = Step.DONE;
            return null;
        }
        if (step == Step.SELECT) {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            tlv(tlv, 1, Arrays.copyOfRange(aid, 1, aid.length));
            tlv(tlv, 2, resourceId);
            tlv(tlv, 3, serial);
            tlv(tlv, 4, new byte[] {1, 2, 0});
            long minutes = (System.currentTimeMillis() - 946684800000L) / 60000;
            tlv(tlv, 5, new byte[] {(byte) (minutes >> 24), (byte) (minutes >> 16), (byte) (minutes >> 8), (byte) minutes});
            tlv(tlv, 6, "OBLENEX".getBytes(StandardCharsets.US_ASCII));
            tlv(tlv, 7, "BLE-Cylinder".getBytes(StandardCharsets.US_ASCII));
            step = Step.CHALLENGE;
            return apdu(0x02, 1, tlv.toByteArray());
        }
        boolean challenge = step == Step.CHALLENGE || step == Step.READ_CHALLENGE;
        if (step == Step.READ_CHALLENGE || step == Step.READ_MAINTENANCE) {
            answer.write(response, 0, response.length - 2);
        }
        if (sw1 == 0x61) {
            step = challenge ? Step.READ_CHALLENGE : Step.READ_MAINTENANCE;
            return new byte[] {0, (byte) 0xC0, 0, 0, response[response.length - 1]};
        }
        byte[] data = answer.toByteArray();
        answer.reset();
        if (!challenge) {
            written.write(data, 0, data.length);
            for (int i = 0; i + 1 < data.length; i += (data[i] & 0xFF) + 1) {
                if (refuse != null && data[i + 1] == refuse) {
                    failedStep = refuse;
                    granted = false;
                } else if (data[i + 1] == 49 && testToken != null && failedStep == null) {
                    token = testToken;
                    granted = true;
                }
            }
        } else {
            boolean maintenance = false;
            granted = false;
            for (int i = 0; i + 1 < data.length; i += (data[i] & 0xFF) + 1) {
                byte[] value = Arrays.copyOfRange(data, i + 2, i + 1 + (data[i] & 0xFF));
                if (data[i + 1] == 0x30) {
                    granted = Arrays.equals(value, token);
                } else if (data[i + 1] == 0x31) {
                    maintenance = true;
                }
            }
            if (maintenance) {
                ByteArrayOutputStream logs = new ByteArrayOutputStream();
                tlv(logs, 0x10, new byte[] {1, 2, 3, 4});
                tlv(logs, 0x10, new byte[] {5, 6, 7, 8});
                step = Step.MAINTENANCE;
                return apdu(0x10, 1, logs.toByteArray());
            }
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        tlv(result, 0x40, new byte[] {(byte) (granted ? 0 : 1)});
        tlv(result, 0x41, failedStep == null ? null : new byte[] {failedStep.byteValue()});
        step = Step.COMPLETE;
        return apdu(0x04, 0, result.toByteArray());
    }

    /**
     * Hands the advertisement (FCF2 service, manufacturer data 0x0836 with reservation status FREE,
     * the name) to every scan the app has started, and answers the app's GATT connection to this
     * MAC.
     */
    public void advertise(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::serve);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] {2, 1, 6, 3, 3, (byte) 0xF2, (byte) 0xFC, 6, (byte) 0xFF, 0x36, 0x08, 2, 72, 1}, 0, 14);
        tlv(ad, 9, name.getBytes(StandardCharsets.US_ASCII));
        byte[] bytes = ad.toByteArray();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, bytes));
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void serve(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable(service, RES_ID, resourceId);
        readable(service, INIT, firstCommand());
        BluetoothGattCharacteristic cont = readable(service, CONT, new byte[0]);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                byte[] command = next(value);
                cont.setValue(command == null ? new byte[0] : command);
                return super.setValue(value);
            }
        });
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    private static BluetoothGattCharacteristic readable(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Reads the app's NFC card service (its binder from onBind) as a reader does: each command goes
     * as MSG_COMMAND_APDU (0) and each answer comes back as MSG_RESPONSE_APDU (1), key "data"; at the
     * end the reader deselects the card.
     */
    public void tap(IBinder card) {
        Messenger service = new Messenger(card);
        Handler main = new Handler(Looper.getMainLooper());
        // the service hands back the message it got; copied here as a binder between processes would
        Messenger[] reader = new Messenger[1];
        reader[0] = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) {
                byte[] response = msg.what == 1 ? msg.getData().getByteArray("data") : null;
                main.post(() -> {
                    byte[] command = response == null ? null : next(response);
                    if (command != null) {
                        StandInLock.send(service, command, reader[0]);
                    } else {
                        deselect(service);
                    }
                });
            }
        });
        send(service, firstCommand(), reader[0]);
    }

    /** MSG_DEACTIVATED (2), reason DEACTIVATION_DESELECTED (1). */
    private static void deselect(Messenger service) {
        try {
            service.send(Message.obtain(null, 2, 1, 0));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Messenger service, byte[] command, Messenger reader) {
        Message msg = Message.obtain(null, 0);
        Bundle data = new Bundle();
        data.putByteArray("data", command);
        msg.setData(data);
        msg.replyTo = reader;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
