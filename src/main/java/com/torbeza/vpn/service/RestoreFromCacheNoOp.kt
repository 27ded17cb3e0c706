/*
 * A callback that does nothing, for callers needing a () -> Unit with no action.
 */
package com.torbeza.vpn.service

object RestoreFromCacheNoOp : () -> Unit {
    override fun invoke() {}
}
