package com.galsaza.iheart.service;

public class IHeartRequests {
}
