/*
 * Pairs a theme mode number with its display title and subtitle.
 */
package com.torbeza.vpn.ui

private class ThemeChoice(val mode: Int, val title: String, val subtitle: String)
