/*
 * Host card emulation service that answers NFC reader commands through an ApduHandler session.
 * onCreate initialises OblenexApi, takes the ApduCallback from the component registry, sets up the
 * session and three named handlers, and decides once whether NFC may be handled. Each command APDU
 * is processed on the NFC handler and its response is sent later from the main handler. After the
 * response, a 3000 ms timer aborts the session if it is not connected and no further command has
 * arrived. The static processing flag lets other code see whether an exchange is in progress.
 */
package fi.oblenex.service.resource.communication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.oblenex.CodedException;
import app.oblenex.OblenexApi;
import app.ble.util.AppUtil;
import app.logic.MainLogic;
import app.resource.ApduCallback;
import apdu.ApduHandler;
import ble.BleResourceService;
import app.registry.ComponentRegistry;
import app.registry.SdkComponent;

public class NFCService extends HostApduService {

    private ApduHandler session = null;
    private Handler nfcHandler = null;
    private Handler errorHandler = null;
    private Handler mainHandler = null;
    /**
     * Static so that isProcessing can be read without the service instance. Set when a command is
     * accepted, and cleared on deactivation, on rejection and on timeout.
     */
    private static boolean processing = false;
    private ApduCallback responder = null;
    /**
     * The pending abort timer posted after a response. The next command cancels it.
     */
    private Runnable timeoutRunnable = null;
    /**
     * Cached result of canHandleNfc from onCreate. It is not recomputed for later commands handled
     * by the same service instance.
     */
    private boolean nfcAllowed = true;

    /**
     * Checks, in this order, that the user is logged in, the keyguard is not locked, MainLogic is
     * initialised and no BLE connection is in progress. The first check that fails is logged and
     * makes the method return false.
     */
    private boolean canHandleNfc() {
        if (! MainLogic.isLoggedIn()) {
            AppUtil.logInfo("NFCService", "User not logged in, ignoring NFC connection!");
            return false;
        }
        else if (AppUtil.isKeyguardLocked()) {
            AppUtil.logInfo("NFCService", "Device locked, ignoring NFC connection!");
            return false;
        }
        else if (! MainLogic.isInitialized()) {
            AppUtil.logInfo("NFCService", "NFC paused, ignoring NFC connection!");
            return false;
        }
        else if (BleResourceService.isConnecting()) {
            AppUtil.logInfo("NFCService", "BLE connection active, ignoring NFC connection!");
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Marks the session stopped at once, then reports the error code to the callback on the error
     * handler thread rather than on the caller's thread.
     */
    private void finishWithError(ApduCallback responder, int errorCode) {
        session.setStopped(true);
        errorHandler.post(new Runnable() {
            @Override
            public void run() {
                responder.onError(errorCode, null);
            }
        });
    }

    @Override
    public void onCreate() {
        log("onCreate");

        try {
            OblenexApi.getInstance(getApplicationContext(), null);
        } catch (CodedException e) {
            AppUtil.logError("NFCService",e.getMessage(),e);
        }

        responder = ((SdkComponent) ComponentRegistry.getComponent()).getApduCallback();
        session = new ApduHandler();
        session.setTlvBlockMtu(240);

        nfcHandler = AppUtil.getHandler("NFCHandler");
        errorHandler = AppUtil.getHandler("NFCErrorHandler");
        mainHandler = AppUtil.getHandler("MAIN");

        nfcAllowed = canHandleNfc();
    }

    @Override
    public void onDeactivated(int reason) {
        String str = "UNKNOWN (" + reason + ")";
        if (reason == DEACTIVATION_LINK_LOSS) str = "LINK_LOSS";
        else if (reason == DEACTIVATION_DESELECTED) str = "DESELECTED";

        processing = false;
        log("onDeactivated(" + str + ")");

        // Disconnection is only passed to the session when the service accepted NFC in onCreate.
        if (nfcAllowed) {
            errorHandler.post(new Runnable() {
                @Override
                public void run() {
                    session.onResourceDisconnected();
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");

        // Android calls onCreate before onStartCommand, so session and responder are already set
        // when finishWithError runs with error code -9.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
            AppUtil.logInfo("NFCService", "Application does not have NFC permission!");

            finishWithError(responder,-9);
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extra) {
        if (! nfcAllowed) {
            notifyUnhandled();
            processing = false;
            return null;
        }
        processing = true;
        log("CAPDU> " + AppUtil.bytesToHex(command));

        // A new command cancels any pending timeout left by the previous response, so an exchange
        // that is still active is not aborted.
        if (timeoutRunnable != null) {
            nfcHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        nfcHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] response = session.process(command);
                sendResponse(response);
            }
        });
        // Returning null tells HostApduService that the response will be sent later through
        // sendResponseApdu.
        return null;
    }

    public static boolean isProcessing() {
        return processing;
    }

    private void log(String text) {
        AppUtil.logInfo("NFCService", text);
    }


    /**
     * Sends the response on the main handler. If the session is not connected afterwards, it
     * schedules an abort on the NFC handler 3000 ms later.
     */
    private void sendResponse(final byte[] capdu) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                log("RAPDU> " + AppUtil.bytesToHex(capdu));
                sendResponseApdu(capdu);

                if (! session.isConnected()) {
                    // abort the session if the next command does not arrive in time
                    timeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            timeoutRunnable = null;
                            // Checked again because the session may have connected while the timer
                            // was waiting.
                            if (! session.isConnected()) {
                                processing = false;
                                log("timeout for waiting next CAPDU!");
                                session.abort();
                            }
                        }
                    };
                    nfcHandler.postDelayed(timeoutRunnable, 3000);
                }
            }
        });
    }

}
