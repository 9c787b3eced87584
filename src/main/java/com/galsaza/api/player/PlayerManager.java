package com.galsaza.api.player;

public class PlayerManager {
}
