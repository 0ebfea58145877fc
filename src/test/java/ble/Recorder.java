package ble;

import app.resource.ApduCallback;
import ble.resource.BleResourceInfo;
import ble.resource.ResourceBundle;
import ble.resource.ResourceFlags;
import ble.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.List;

/** Records the app-level events of a session; picks the first resource a scan offers. */
public class Recorder implements ApduCallback.ExchangeCallback {
    public final List<String> events = new ArrayList<>();
    public ResourceInfo info;
    public ResourceFlags flags = new ResourceFlags.ResourceFlagsBuilder().build();
    public ResourceBundle bundle = new ResourceBundle.ResourceBundleBuilder().build();

    public void onAccessGranted(ResourceInfo i) { info = i; events.add("granted"); }
    public void onAccessDenied(ResourceInfo i) { info = i; events.add("denied"); }
    public void onResourceNotFound(ResourceInfo i) { events.add("notFound"); }
    public void onError(int code, ResourceInfo i) { events.add("error " + code); }
    public void onMaintenanceComplete(ResourceInfo i, ResourceBundle b) { events.add("maintained"); }
    public ResourceFlags onResourceMaintenance(ResourceInfo i) { return flags; }
    public ResourceBundle onResourceConfiguration(ResourceInfo i) { return bundle; }
    public void onResourceDisconnected(BleResourceInfo i) { events.add("disconnected"); }
    public void onConnectionError(BleResourceInfo i, int code) { events.add("connectionError " + code); }
    public void onResourceDiscovered(BleResourceInfo i) { }
    public void onResourceConnected(BleResourceInfo i) { events.add("connected"); }
    public void onResourceIdentified(BleResourceInfo i) { }
    public void onStatusChanged(BleResourceInfo i, int status) { }
    public void onSelectResource(BleResourceInfo[] found, ApduCallback.ResourceSelector selector) {
        events.add("found " + found[0].getMacAddress());
        selector.onResourceSelected(found[0]);
    }
}
