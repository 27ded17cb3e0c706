/*
 * Supplies the root pager's fixed page count of five, covering indices 0 through 4.
 */
package com.torbeza.vpn.ui

internal object RootPageCount : () -> Int {
  override fun invoke(): Int = 5
}
