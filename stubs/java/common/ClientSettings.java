package common;

/**
 * Stand-in for the Play services client settings (no Play services here): the account that a
 * client acts for.
 */
public class ClientSettings {
    private final String accountName;

    public ClientSettings(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
