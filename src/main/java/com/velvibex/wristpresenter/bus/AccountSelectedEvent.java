/*
 * Event carrying an account string, set in the constructor and only read afterwards.
 */
package com.velvibex.wristpresenter.bus;

public class AccountSelectedEvent {

    private String account;

    public AccountSelectedEvent(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
