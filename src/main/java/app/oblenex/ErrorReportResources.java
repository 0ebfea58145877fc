package app.oblenex;

import fi.securitas.securitasapp.R;

/**
 * Resource ids of the error report dialog that OblenexApi.ErrorReport sets up.
 */
final class ErrorReportResources {
    static final int text = R.string.error_report_text;
    static final int title = R.string.error_report_title;
    static final int comment = R.string.error_report_comment;
    static final int icon = android.R.drawable.ic_dialog_alert;
    static final int positiveButton = R.string.error_report_send;
    static final int negativeButton = R.string.error_report_cancel;
}
