/*
 * Stand-in for the AdMob legacy SDK (no registry serves it): the request AdMob hands a custom
 * event. Only the type is used; compiled with the library and left out of its jar.
 */
package com.google.ads.mediation;

/**
 * Empty in this stub, unlike the legacy AdMob class, which carries the request's targeting data
 * such as keywords.
 */
public class MediationAdRequest {
}
