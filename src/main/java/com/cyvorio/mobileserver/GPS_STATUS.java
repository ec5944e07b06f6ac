/*
 * Enumerates two GPS states, GPS_OK and GPS_BAD, carrying no data.
 */
package com.cyvorio.mobileserver;

public enum GPS_STATUS {
    GPS_OK,
    GPS_BAD;
}
