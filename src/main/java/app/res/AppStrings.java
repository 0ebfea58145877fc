package app.res;

import fi.securitas.securitasapp.R;

/**
 * String resource ids of the error messages that MainLogic.getErrorMessage returns.
 */
public final class AppStrings {
    public static final int errorSignNotEnabled = R.string.error_sign_not_enabled;
    public static final int errorCertificateInvalid = R.string.error_certificate_invalid;
    public static final int errorEncryption = R.string.error_encryption;
    public static final int errorOther = R.string.error_other;
    public static final int errorNotEnoughMemory = R.string.error_not_enough_memory;
    public static final int errorCannotLoadKeyStore = R.string.error_cannot_load_key_store;
    public static final int errorDeviceOutdated = R.string.error_device_outdated;
    public static final int errorKeyInvalid = R.string.error_key_invalid;
    public static final int errorKeyExpired = R.string.error_key_expired;
    public static final int errorKeyRecentlyUsed = R.string.error_key_recently_used;
    public static final int errorKeyOverrideLimit = R.string.error_key_override_limit;
    public static final int errorKeyWrongPassword = R.string.error_key_wrong_password;
    public static final int errorKeyMaintenance = R.string.error_key_maintenance;
    public static final int errorGeneral = R.string.error_general;
}
