package com.galsaza.model.feature;

public class FeatureChecker {
}
