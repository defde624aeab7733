package com.cybevex.mikuwidget.util;

/**
 * Declares no fields or methods.
 */
public final class MikuCardMessages$$ExternalSyntheticBackport0 {}
