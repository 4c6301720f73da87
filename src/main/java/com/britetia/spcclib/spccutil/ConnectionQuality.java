package com.britetia.spcclib.spccutil;

/**
 * Declared from worst to best. UNKNOWN is last and outside that order.
 */
public enum ConnectionQuality {
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT,
    UNKNOWN;

}
