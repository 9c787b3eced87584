package com.galsaza.api.iheart;

public class AccountManager {
}
