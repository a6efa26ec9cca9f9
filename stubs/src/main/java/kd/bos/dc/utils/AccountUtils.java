// Stand-in for the host platform: the data centre's accounts.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        return new Account(accountId);
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId);
    }
}
