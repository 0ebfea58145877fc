/*
 * When a broadcast arrives and an active network is connected, resends items that the local
 * PreferenceStore still holds as pending. These are maintenance event logs, pending blacklist
 * queries, device reports, PIN delivery receipts and failures, and reservation updates. Each
 * resend method reads its pending items, mostly per user resource, and posts their sends to the
 * "ServerHandler" handler with staggered delays, so the requests are spread out over time. The
 * private send helpers only forward one item to the matching MainLogic call.
 */
package fi.oblenex.service.server.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.ble.util.AppUtil;
import app.database.DbResource;
import app.database.EventLog;
import app.database.PreferenceStore;
import app.database.ResourceAuth;
import app.database.ResourceDetails;
import app.database.ResourceQuery;
import app.logic.MainLogic;

import java.util.Date;
import java.util.List;

public class SendUndeliveredMaintenanceData extends BroadcastReceiver {


    /**
     * Looks only at the active network. With no active network, the receiver does nothing.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
    @Override
    public void onReceive(final Context context, Intent intent) {


        // This order only sets when items are queued. The delays inside each method decide when
        // the sends actually start.
        if (isNetworkConnected(context)){

            resendScheduledDeliveries();
            resendUndeliveredLogs();
            resendUndeliveredReports();
            resendUndeliveredPinDeliveries();
            resendUndeliveredPinFailures();
            resendUndeliveredReservations();



        }



    }


    /**
     * Delays restart at 1000 ms for each resource and grow by 4000 ms per query, so the first
     * queries of two resources both run at 1000 ms.
     */
    public void resendUndeliveredLogs(){


        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        List<DbResource> resources = store.getAllUserResources();
        if (resources== null || resources.size() <= 0)return ;
        for (int i = 0; i < resources.size(); i++) {
            List<ResourceQuery> queries = store.getBlackListsPendingServerReceipt(resources.get(i).getResourceIdBase64());
            if (queries == null || queries.size() <= 0) continue;
            int pos = 0;
            for (final ResourceQuery query :queries) {
                AppUtil.getHandler("ServerHandler").postDelayed(() -> sendLog(query), 1000 + pos * 4000);
                pos++;
            }
        }

    }

    /**
     * Same pattern with a 6000 ms step, so reports run at 1000, 7000 and 13000 ms within each
     * resource.
     */
    public void resendUndeliveredReports(){


        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        List<DbResource> resources = store.getAllUserResources();
        if (resources== null || resources.size() <= 0)return ;
        for (int i = 0; i < resources.size(); i++) {
            List<ResourceDetails> reports = store.getDeviceInfos(resources.get(i).getResourceIdBase64());
            if (reports == null || reports.size() <= 0) continue;
            int pos = 0;
            for (final ResourceDetails report :reports) {
                AppUtil.getHandler("ServerHandler").postDelayed(() -> sendReport(report), 1000 + pos * 6000);
                pos++;
            }
        }



    }

    /**
     * Sends at most one maintenance entry per resource per call. That entry is the first with
     * status NOT_DELIVERED, or with status SCHEDULED_TO_SEND_TO_SERVER and a timestamp more than
     * 15_000 ms old.
     */
    public void resendScheduledDeliveries(){


        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        List<DbResource> resources = store.getAllUserResources();
        if (resources== null || resources.size() <= 0)return ;
        for (int i = 0; i < resources.size(); i++) {
            List<EventLog> maintenanceData = store.getMaintenanceData(resources.get(i).getResourceIdBase64());
            if (maintenanceData == null || maintenanceData.size() <= 0) continue;
            long now = new Date().getTime();
            for (EventLog data :maintenanceData) {
                Handler handler = AppUtil.getHandler("ServerHandler");
                // Only SCHEDULED_TO_SEND_TO_SERVER entries get an age. Every other status has age
                // 0 and is skipped unless it is NOT_DELIVERED.
                long age = data.getDeliveryStatus().equals("SCHEDULED_TO_SEND_TO_SERVER") ? now - data.getTimestamp() : 0;
                if (!data.getDeliveryStatus().equals("NOT_DELIVERED") && !(age > 15_000)) continue;
                // The entry is stamped as scheduled with the current time before it is sent. A
                // broadcast 10 s later sees age 10_000 and skips it, while one 20 s later resends
                // it.
                store.saveResourceMaintenanceData(data, "SCHEDULED_TO_SEND_TO_SERVER", "NO_STATUS_CODE", new Date().getTime());
                handler.postDelayed(() -> sendDelivery(data), 1000);
                // Stops at the first entry sent, so the remaining entries of this resource wait
                // for a later broadcast.
                break;
            }
        }



    }

    /**
     * PIN failures start at 2000 ms, one second after the other queues, and step by 5000 ms per
     * PIN within each resource.
     */
    public void resendUndeliveredPinFailures(){

        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        List<DbResource> resources = store.getAllUserResources();
        if (resources== null || resources.size() <= 0)return ;
        for (int i = 0; i < resources.size(); i++) {
            List<ResourceAuth> pinCodes = store.getPinCodes(resources.get(i).getResourceIdBase64());
            if (pinCodes == null || pinCodes.size() <= 0) continue;
            int pos = 0;
            for (final ResourceAuth pin : pinCodes) {
                AppUtil.getHandler("ServerHandler").postDelayed(() -> sendPinDeliveryFailed(pin), 2000 + pos * 5000);
                pos++;
            }
        }

    }

    /**
     * Delays are 1000, 6000 and 11000 ms per PIN, restarting for each resource.
     */
    public void resendUndeliveredPinDeliveries(){


        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        List<DbResource> resources = store.getAllUserResources();
        if (resources== null || resources.size() <= 0)return ;
        for (int i = 0; i < resources.size(); i++) {
            List<ResourceAuth> pinCodes = store.getDeliveredPinCodes(resources.get(i).getResourceIdBase64());
            if (pinCodes == null || pinCodes.size() <= 0) continue;
            int pos = 0;
            for (final ResourceAuth pin : pinCodes) {
                AppUtil.getHandler("ServerHandler").postDelayed(() -> sendPinDelivered(pin), 1000 + pos * 5000);
                pos++;
            }
        }

    }

    public void resendUndeliveredReservations(){


        PreferenceStore store = PreferenceStore.getInstance(AppUtil.getContext());
        // Reads getReservationsPendingServerUpdate() and counts pos across all resources: 1000,
        // 7000, 13000 ms. Every resource is sent either a release or a continue.
        // getPendingServerUpdate() must not be null.
        List<DbResource> resources = store.getReservationsPendingServerUpdate();
        if (resources == null || resources.size() <= 0) return;
        int pos = 0;
        for (final DbResource res : resources) {
            Handler handler = AppUtil.getHandler("ServerHandler");

            if (res.getPendingServerUpdate().equals("UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE"))
                handler.postDelayed(() -> sendReleaseUpdate(res), 1000 + pos * 6000);
            else  handler.postDelayed(() -> sendReservationUpdate(res), 1000 + pos * 6000);

            pos++;
        }

    }

    private static void sendLog(ResourceQuery query) {
        MainLogic.sendDeliveredEvent(query);
    }

    private static void sendReport(ResourceDetails report) {
        MainLogic.sendNotificationResponse(report);
    }

    private static void sendDelivery(EventLog data) {
        MainLogic.sendEventLogs(data);
    }

    private static void sendPinDeliveryFailed(ResourceAuth pin) {
        MainLogic.sendReceipt(pin, "PIN_DELIVERY_FAILED_ENDPOINT");
    }

    private static void sendPinDelivered(ResourceAuth pin) {
        MainLogic.sendReceipt(pin, "PIN_DELIVERED_ENDPOINT");
    }

    /**
     * Both reservation helpers pass the raw resource id bytes, whereas the store lookups above use
     * the Base64 form.
     */
    private static void sendReleaseUpdate(DbResource res) {
        MainLogic.releaseReservation(res.getResourceIdBytes());
    }

    private static void sendReservationUpdate(DbResource res) {
        MainLogic.continueReservation(res.getResourceIdBytes());
    }

}
