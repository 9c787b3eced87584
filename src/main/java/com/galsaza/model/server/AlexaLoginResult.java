package com.galsaza.model.server;

public class AlexaLoginResult {
}
