package apdu;

import app.ble.util.AppUtil;

import java.util.Arrays;

/**
 * Represents and validates APDU commands.
 * Parses raw byte arrays into structured APDU commands with
 * support for AID parsing and protocol version detection.
 */
public class ApduCommand {

  /** Legacy application ID */
  public static final byte[] LEGACY_AID = new byte[] {'f', 'l', 'e', 'f', 's', 'a'};

  /** APDU protocol version 1.4.0 application ID */
  public static final byte[] AID_V1_4 = new byte[] {8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3, 1, 4, 0};

  /** APDU protocol version 1.5.0 application ID */
  public static final byte[] AID_V1_5 = new byte[] {8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3, 1, 5, 0};

  /** APDU protocol version 1.6.0 application ID */
  public static final byte[] AID_V1_6 = new byte[] {8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3, 1, 6, 0};

  /** APDU protocol version 2.0.0 application ID */
  public static final byte[] AID_V2_0 = new byte[] {8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3, 2, 0, 0};

  /** Common AID prefix shared by all versioned application IDs */
  private static final byte[] AID_PREFIX = new byte[] {8, 'B', 'i', 't', 'w', 'a', 'r', 'd', 's', 3};

  /** APDU response status: success */
  public static final byte[] SW_SUCCESS = new byte[] {(byte) 0x90, 0};

  /** APDU response status: error (0x6900) */
  public static final byte[] SW_INS_NOT_SUPPORTED = new byte[] {(byte) 0x69, 0};

  private byte[] data = null;

  public ApduCommand(byte[] data) throws ApduException {
    this.data = data.clone();
    validateCommand();
  }


  private void validateLength() throws ApduException {
    if (getLc() + 5 != data.length) {
      // Invalid APDU command length
      throw new ApduException(String.format("APDU - payload data length mismatch, APDU header length=%d, APDU payload length=%d", getLc(), (data.length - 5)));
    }
  }

  private void validateCommand() throws ApduException {
    if (getCla() != 0) {
      // Unsupported APDU CLA code
      throw new ApduException(String.format("APDU - unknown CLASS: 0x%02X", getCla()));
    }

    switch (getIns()) {
      case (byte) 0xC0:
        // GET_RESPONSE
        break;
      case 0x02:
        // CHALLENGE
      case 0x04:
        // PROTOCOL_COMPLETE
      case 0x10:
        // MAINTENANCE
      case (byte) 0xA4:
        // SELECT
        validateLength();
        break;
      default:
        // Unsupported APDU INS code
        throw new ApduException(String.format("APDU - unknown COMMAND: 0x%02X", getIns()));
    }
  }


  /**
   * Extracts a field (domain or version) from an application identifier (AID).
   * @param aid the application identifier byte array
   * @param type the field to extract: "domain" or "version"
   * @return the requested field value, or null if parsing fails
   */
  public static String getAidField(byte[] aid, String type) {
    try {
      if (Arrays.equals(LEGACY_AID, aid)) {
        if ("domain".equals(type)) {
          return "Legacy";
        } else if ("version".equals(type)) {
          return "1.3.0";
        } else {
          // invalid type
          throw new ApduException("Bad type: " + type);
        }
      }

      // AID STRUCTURE: <length n> <domain[n]> <3> <major> <minor> <patch>
      int p = 0;

      // read domain from AID
      int n = aid[p++] & 0xFF;
      byte[] b = new byte[n];
      System.arraycopy(aid, p, b, 0, n);
      String domain = new String(b);
      p += n;

      n = aid[p];
      if (n != AID_PREFIX[AID_PREFIX.length-1]) {
        // incorrect length of version in AID
        throw new ApduException("Malformed version");
      }

      b = new byte[n];
      System.arraycopy(aid, p + 1, b, 0, n);
      String version = (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF);

      if ("domain".equalsIgnoreCase(type)) {
        return domain;
      } else if ("version".equalsIgnoreCase(type)) {
        return version;
      } else {
        // invalid parameter
        throw new ApduException("Bad type: " + type);
      }

    } catch (Exception x) {
      AppUtil.logError("Apdu", "Bad AID: " + x.getMessage(), x);
    }
    return null;
  }


  /**
   * Returns the APDU protocol version of an application identifier.
   * @param aid the application identifier byte array
   * @return the protocol version in format #.#.#, or null if the AID cannot be parsed
   */
  public static String getProtocolVersion(byte[] aid) {
    return Arrays.equals(LEGACY_AID, aid) ? "1.3.0" : getAidField(aid, "version");
  }


  /**
   * Checks whether an application identifier is well-formed and its protocol version is supported.
   * Logs a warning if a protocol version can be read from an AID that is not supported.
   * @param aid the application identifier byte array to check
   * @return true if the AID is known and the protocol version is supported, false otherwise
   */
  public static boolean isSupportedAid(byte[] aid) {
    if (getAidField(aid, "domain") != null) {
      return AppUtil.isApduProtocolSupported(getAidField(aid, "version"));

    } else {
      String protocolVersion = getProtocolVersion(aid);

      if (protocolVersion != null) {
        AppUtil.logInfo("Apdu", "WARNING: AID is in correct format, but the APDU protocol" +
            " version (" + protocolVersion + ") is not supported by this version of" +
            " Acme SDK.");
      }
      return false;
    }
  }

  public byte[] getPayload() {
    if (getLc() > 0)
      return Arrays.copyOfRange(data, 5, getLc() + 5);
    else
      return new byte[] {};
  }

  public int getLc() {
    if (data.length > 4)
      return data[4] & 0xFF;
    else
      return 0;
  }

  /**
   * Checks whether a given version string starts with "1.", indicating version 1.x.
   * @param version the version string to check
   * @return true if the version does not start with "1." (i.e., unsupported), false otherwise
   */
  public static boolean isUnsupportedVersion(String version) {
    return !version.startsWith("1.");
  }

  public byte getCla() {
    return data[0];
  }

  public byte getIns() {
    return data[1];
  }

  public byte getP1() {
    return data[2];
  }

  public byte getP2() {
    return data[3];
  }
}
