/*
 * Declares a fixed set of glyph keys, visible only within this file.
 */
package com.torbeza.vpn.ui

private enum class MoreGlyph { SETTINGS, TOOLS, GUIDE, SPEED, APPEARANCE, BATTERY, USAGE, SHARE, PHONE, MAIL }
