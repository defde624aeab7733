package com.cybevex.mikuwidget.widget;

/**
 * Declares no fields or methods; an instance carries no state.
 */
public final class MikuCardWidgetProvider$$ExternalSyntheticBackport0 {
}
