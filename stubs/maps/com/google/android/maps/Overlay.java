/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * An overlay is something that a MapView holds above the map; this stand-in draws none.
 */
package com.google.android.maps;

/**
 * Declares no members, unlike the Maps add-on Overlay, which has draw and onTap.
 */
public abstract class Overlay {
}
