package com.galsaza.api.events;

public class SettingEvents {
}
