package com.galsaza.model.feature;

public class FeatureFlags {
}
