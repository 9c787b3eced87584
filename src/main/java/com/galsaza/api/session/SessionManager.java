package com.galsaza.api.session;

public class SessionManager {
}
