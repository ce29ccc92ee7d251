/*
 * Plain holder tying one login identifier and its AccountType to a user id.
 */
package com.solnovio.ttt.model;

public class Account {

    public String account;
    public String countryCode;
    public Const.AccountType type;
    public long userId;
    public boolean enabled;
    public boolean verified;

}
