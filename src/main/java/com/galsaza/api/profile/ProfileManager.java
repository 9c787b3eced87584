package com.galsaza.api.profile;

public class ProfileManager {
}
