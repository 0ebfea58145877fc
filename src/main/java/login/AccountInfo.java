/*
 * Holds one account's id, name, enabled flag and support contacts as a mutable bean. The
 * no-argument constructor leaves it empty, setters fill it, getters read it back, and toString
 * renders a multi-line summary. Every String field stays null until its setter runs.
 */
package login;

public class AccountInfo {

    private int accountId;
    private String accountName = null;
    private boolean enabled;
    private String supportEmail = null;
    private String supportNumber = null;

    public AccountInfo() {}

    @Override
    public String toString()  {
        // Builds one labelled line per field. A String field that was never set prints as the text
        // "null", and the enabled flag is not included in the output.
        return new StringBuffer()
                .append("Account info \n")
                .append("  Account name: ")
                .append(accountName)
                .append("\n")
                .append("  Account Id: ")
                .append(accountId)
                .append("\n")
                .append("  Support email: ")
                .append(supportEmail)
                .append("\n")
                .append("  Support number: ")
                .append(supportNumber)
                .append("\n")
                .toString();
    }

    public String getAccountName() {
        return accountName;
    }
    public String getSupportEmail() {
        return supportEmail;
    }
    public String getSupportNumber() {
        return supportNumber;
    }
    public boolean isEnabled() { return enabled; }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }
    public void setSupportNumber(String supportNumber) {
        this.supportNumber = supportNumber;
    }
}
