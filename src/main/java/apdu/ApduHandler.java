package apdu;

import android.os.Handler;

import app.ble.util.AppUtil;

import app.resource.ApduCallback;

import ble.resource.BleResourceInfo;

import ble.resource.ResourceConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import tlv.AdStructure;
import tlv.ApduSender;
import tlv.ScanRecordParseException;

import app.registry.ComponentRegistry;
import app.registry.SdkComponent;

public class ApduHandler {
  public final String TAG = "ApduHandler";

  private ApduCallback callback = null;

  private ByteArrayOutputStream chunkBuffer = null;
  private ApduSender responseStream = null;
  private byte[] selectedAid = null;

  private BleResourceInfo cardListener = null;

  private boolean connected = false;
  private boolean processing = false;
  private boolean hasListener = false;
  private boolean stopped = false;
  private ResourceConfig currentResult = null;
  private byte[] pendingData = null;

  private Handler handler = null;
  private Runnable timeoutTask = null;
  private int tlvBlockMtu = 240;
  private String protocolVersion = null;
  private boolean unsupportedVersion = false;

  /**
   * Creates an ApduHandler without a listener.
   */
  public ApduHandler() {
    handler = AppUtil.getMainHandler();
    callback = ((SdkComponent) ComponentRegistry.getComponent()).getApduCallback();
  }

  /**
   * Creates an ApduHandler that reports to the given listener.
   * @param listener the listener passed to the callback, may be null
   */
  public ApduHandler(BleResourceInfo listener) {
    this();
    this.cardListener = listener;
    this.hasListener = (listener!=null);
  }

  private byte[] processApdu(byte[] commandApdu) {
    // initialize for each APDU command
    ApduCommand command = null;
    byte[] responseApdu = null;
    try {
      command = new ApduCommand(commandApdu);

      switch (command.getIns()) {
        case (byte) 0xA4:
          // SELECT
          {
            log("SELECT");
            byte[] aid = command.getPayload();

            // strip a leading 0xF0 byte from the AID
            if (aid.length > 0 && aid[0] == (byte) 0xF0) {
              byte[] temp = new byte[aid.length - 1];
              System.arraycopy(aid, 1, temp, 0, aid.length - 1);
              aid = temp;
            }

            if (ApduCommand.isSupportedAid(aid)) {
              // SUCCESS

              try {
                protocolVersion = ApduCommand.getProtocolVersion(aid);

                if (ApduCommand.isUnsupportedVersion(protocolVersion)) {
                  // versions other than 1.x are reported as null
                  protocolVersion = null;
                }
                unsupportedVersion = !"1.3.0".equals(protocolVersion) && !"1.4.0".equals(protocolVersion);

                processing = false;
                setConnected(false);  // reset connected
                selectedAid = null;

                // pass protocol version to the callback; null if unsupported
                callback.onSelect(cardListener, protocolVersion);

              } catch (Exception x) {
                logError(x);
              }
              responseApdu = ApduCommand.SW_SUCCESS; // 0x9000
            } else {
              // AID or protocol version not supported
              AppUtil.logInfo(TAG, "This version Acme SDK does not support this APDU " +
                  "protocol version: " + ApduCommand.getProtocolVersion(command.getPayload())
                  + ", update required!");
              notifyError(273);
              responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
            }
          }
          break;

        case 0x02:
          // CHALLENGE
          {
            log("CHALLENGE");
            try {
              processing = false;
              try {

                byte[] packet = pendingData;
                if (packet != null) {
                  if (currentResult != null)
                    currentResult.valueListener.onBytes(packet);
                  pendingData = null;
                }
              } catch (Throwable t) {
                AppUtil.logError(TAG, "Received error, ignored: " + t.getMessage(), t);
              }

              byte[] candidatesTlv;

              // UNPACK SCATTER CHUNKS
              if (command.getP1() == 0) {

                if (chunkBuffer == null){
                  chunkBuffer = new ByteArrayOutputStream();
                }

                if (command.getP2() == 1) {
                  // has more APDUs, wait for the last one
                  chunkBuffer.write(command.getPayload());
                  responseApdu = ApduCommand.SW_SUCCESS; // 0x9000
                  break; // STOP here if more CHALLENGE chunks are coming
                }

                if (command.getP2() == 0) {
                  chunkBuffer.write(command.getPayload());
                  candidatesTlv = chunkBuffer.toByteArray();
                  chunkBuffer.reset();
                  chunkBuffer = null;
                } else {
                  // CHALLENGE P2 not supported
                  responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
                  break;
                }
              } else {
                candidatesTlv = command.getPayload();
              }

              // keep the value of the entry of type 1 as the selected AID
              for ( AdStructure ad : AdStructure.parse( candidatesTlv ) ) {
                if (ad.getType() == 1) {
                  byte[] data = ad.getData();

                  selectedAid = data.clone();
                }
              }

              // STORE CANDIDATES
              try {
                currentResult = callback.onChallenge(candidatesTlv);

                if (currentResult == null || currentResult.payload == null) {
                  // the callback returned no response
                  responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
                } else if (currentResult.payload.length == 0) {
                  setConnected(true); // empty response
                  responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
                } else {
                  responseApdu = (responseStream = new ApduSender(currentResult.payload, hasListener, tlvBlockMtu)).getStatusWord();
                }
              } catch (Exception x) {
                logError(x);
                responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
              }
            } catch (Exception x) {
              logError(x);
              responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
            }
          }
          break;

        case 0x04:
          // PROTOCOL_COMPLETE
          {
            log("PROTOCOL_COMPLETE");
            try {
              try {
                if (processing) {
                  final byte[] packet = pendingData;
                  if (packet != null) {
                    if (currentResult != null)
                      currentResult.flagListener.onBytes(packet);
                    pendingData = null;
                  }
                }
              } catch (Throwable t) {
                AppUtil.logError(TAG, "Received error, ignored: " + t.getMessage(), t);
              }

              // SESSION COMPLETE

              processing = false;
              setConnected(true);  // set connected
              callback.onComplete(selectedAid, command.getPayload());
              selectedAid = null;
              responseApdu = ApduCommand.SW_SUCCESS; // 0x9000
            } catch (Exception x) {
              logError(x);
              responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
            }
          }
          break;

        case 0x10:
          // MAINTENANCE
          {
            log("MAINTENANCE");
            try {
              processing = true;

              // PROCESS PREVIOUS CHUNK
              try {
                final byte[] packet = pendingData;
                if (packet != null) {
                  if (currentResult != null)
                    currentResult.valueListener.onBytes(packet);
                  pendingData = null;
                }
              } catch (Throwable t) {
                AppUtil.logError(TAG, "Received error, ignored: " + t.getMessage(), t);
              }

              // KEEP CHUNK

              byte[] data;

              if (chunkBuffer == null){
                chunkBuffer = new ByteArrayOutputStream();
              }

              if (command.getP2() == 1) {
                // has more APDUs, wait for the last one
                chunkBuffer.write(command.getPayload());
                responseApdu = ApduCommand.SW_SUCCESS; // 0x9000
                break;
              }

              if (command.getP2() == 0) {
                chunkBuffer.write(command.getPayload());
                data = chunkBuffer.toByteArray();
                chunkBuffer.reset();
                chunkBuffer = null;
              } else {
                // MAINTENANCE P2 not supported
                responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
                break;
              }

              currentResult = new ResourceConfig();

              // ROUTE MESSAGE TO PROPER HANDLER
              try {
                currentResult = callback.onMaintenance(command.getP1(), data);
              } catch (Exception x) {
                logError(x);
                responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
                break;
              }

              if (currentResult == null || currentResult.payload == null) {
                // the callback returned no response
                responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
              } else {
                if (currentResult.payload.length > 0) {
                  // prepare next response
                  responseApdu = (responseStream = new ApduSender(currentResult.payload, hasListener, tlvBlockMtu, currentResult.bytesListener.enabled, bs -> setPendingData(bs))).getStatusWord();
                } else {
                  responseApdu = ApduCommand.SW_SUCCESS; // 0x9000
                }
              }
            } catch (ScanRecordParseException x) {
              logError(x);
              responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
            } catch (IOException x) {
              logError(x);
              responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
            }
          }
          break;

        case (byte) 0xC0:
          // GET_RESPONSE
          {
            log("GET_RESPONSE");
            // read data from the response stream
            try {
              if (processing) {
                final byte[] packet = pendingData;
                if (packet != null) {
                  if (currentResult != null)
                    currentResult.valueListener.onBytes(packet);
                  pendingData = null;
                }
              }
            } catch (Throwable t) {
              AppUtil.logError(TAG, "Received error, ignored: " + t.getMessage(), t);
            }

            // WRITE DATA TO CARD

            int len = command.getLc();
            int size = (responseStream != null ? responseStream.available() : 0);
            if (len > size) {
              log("length: " + len + ", available: " + size);
              responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
              break;
            }
            responseApdu = new byte[len
                + 2]; // add 2 bytes for the status word
            responseStream.read(responseApdu, 0, len);
            System.arraycopy(responseStream.getStatusWord(), 0, responseApdu, len,
                2); // append status word
            if (size == 0) {
              responseStream = null;
            }
          }
          break;

        default:
          {
            // UNSUPPORTED APDU INS CODE
            log("UNKNOWN COMMAND");
            responseApdu = ApduCommand.SW_INS_NOT_SUPPORTED; // 0x6900
          }
          break;
      }
      return responseApdu;

    } catch (ApduException apdu) {
      AppUtil.logInfo(TAG, apdu.getMessage());
      // Invalid APDU command
      return ApduCommand.SW_INS_NOT_SUPPORTED;
    }
  }

  public byte[] process(byte[] commandApdu) {
    byte[] responseApdu = processApdu(commandApdu);

    if (!isConnected() && Arrays.equals(responseApdu, ApduCommand.SW_INS_NOT_SUPPORTED)) {
      // the protocol failed before the session completed, report error -4
      try {
        setConnected(true);
        notifyError(-4);
      } catch (Throwable t) {
        AppUtil.logError(TAG, t.getMessage(), t);
      }
    }

    return responseApdu;
  }

  public void notifyError(int error) {
    if (!stopped) {
      try {
        stopped = true;   // report only the first error
        setConnected(true);
        callback.onError(error, cardListener);
      } catch (Exception x) {
        logError(x);
      }
    }
  }

  /*  Called when the resource disconnects.
   *  Forwards to the callback if the session completed, otherwise reports error -13.
   */
  public void onResourceDisconnected() {
    AppUtil.logInfo(TAG, "onResourceDisconnected()");
    if (isConnected()) {
      // session completed
      AppUtil.logInfo(TAG, "calling onResourceDisconnected on Listener");
      try {
        callback.onDisconnected(cardListener);
      } catch (Exception x) {
        logError(x);
      }
    } else {
      // not connected, report disconnect error
      notifyError(-13);
    }

  }

  private void setPendingData(byte[] data) {
    pendingData = data;
  }

  public boolean isUnsupportedVersion() {
    return unsupportedVersion;
  }

  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  public void setTlvBlockMtu(int tlvBlockMtu) {
    this.tlvBlockMtu = tlvBlockMtu;
    AppUtil.logInfo(TAG, "Setting TLV_BLOCK_MTU=" + this.tlvBlockMtu);
  }

  private void log(String message) {
    AppUtil.logInfo(TAG, message);
  }


  private void logError(Throwable throwable) {
    AppUtil.logError(TAG, throwable.getMessage(), throwable);
  }

  public boolean isConnected() {
    return connected;
  }

  private void setConnected(boolean b) {
    this.connected = b;
  }

  public void abort(){
    notifyError(-4);
  }
}
