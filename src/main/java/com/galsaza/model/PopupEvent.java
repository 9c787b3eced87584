package com.galsaza.model;

public class PopupEvent {
}
