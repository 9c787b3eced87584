package com.galsaza.api.account;

public class AccountManager {
}
