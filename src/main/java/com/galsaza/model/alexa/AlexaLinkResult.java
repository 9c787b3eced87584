package com.galsaza.model.alexa;

import com.galsaza.model.server.AlexaLoginResult;

/**
 * The DuerOS pages' name for a sign-in state or a finished sign-in's tokens: the same record as
 * {@link AlexaLoginResult} (status, message, tokens).
 */
public class AlexaLinkResult extends AlexaLoginResult {
}
