package com.galsaza.api.rhapsody;

import com.galsaza.model.rhapsody.AccountStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * The Napster accounts the app knows, per speaker (its uuid, the pages' sourceId): the account the speaker
 * reported signed in, and the name and password last typed on the login page. The speaker saved most
 * recently is the current one.
 */
public class AccountManager {

    private static AccountManager instance;

    private final Map<String, AccountStatus> accounts = new HashMap<String, AccountStatus>();
    private AccountStatus current;
    private final AccountStatus credentials = new AccountStatus();

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** Keeps the account the speaker reported signed in. */
    public synchronized void save(AccountStatus status, String sourceId) {
        if (sourceId != null) {
            accounts.put(sourceId, status);
        }
        current = status;
    }

    public void setAccount(AccountStatus status) {
        save(status, null);
    }

    /** The account of that speaker; the current one when the speaker has none saved (an empty one before any). */
    public synchronized AccountStatus getAccount(String sourceId) {
        AccountStatus status = sourceId == null ? null : accounts.get(sourceId);
        if (status == null) {
            status = current;
        }
        return status != null ? status : new AccountStatus();
    }

    public AccountStatus getAccountStatus(String sourceId) {
        return getAccount(sourceId);
    }

    public AccountStatus getSource(String sourceId) {
        return getAccount(sourceId);
    }

    /** Forgets the account of that speaker (signed out). */
    public synchronized void remove(String sourceId) {
        AccountStatus status = accounts.remove(sourceId);
        if (status != null && status == current) {
            current = null;
        }
    }

    public synchronized void saveCredentials(String username, String password) {
        credentials.username = username;
        credentials.password = password;
    }

    /** The name and password last typed on the login page. */
    public synchronized AccountStatus getStatus() {
        return credentials;
    }
}
