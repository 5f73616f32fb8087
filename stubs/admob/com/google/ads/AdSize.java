/*
 * Stand-in for the AdMob legacy SDK (no registry serves it): the banner size AdMob hands a
 * custom event. Only the type is used; compiled with the library and left out of its jar.
 */
package com.google.ads;

/**
 * Empty in this stub, unlike the legacy AdMob AdSize, which carries a width and height.
 */
public class AdSize {
}
