package com.galsaza.utils;

public class NetworkHelper {
}
