package com.galsaza.api.login;

public class LoginManager {
}
