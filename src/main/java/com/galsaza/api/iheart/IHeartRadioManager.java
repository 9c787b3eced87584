package com.galsaza.api.iheart;

public class IHeartRadioManager {
}
