/*
 * Sorts the profile whose id matches the chosen id ahead of all others.
 */
package com.torbeza.vpn.ui

import com.torbeza.vpn.net.ProfileInfo

import java.util.Comparator

class ChosenFirstComparator(private val chosen: String) : Comparator<ProfileInfo> {
    /**
     * The chosen profile maps to 0 and others to 1, so chosen against other gives -1, and two
     * others give 0, which leaves their order to a stable sort.
     */
    override fun compare(first: ProfileInfo, second: ProfileInfo): Int =
        compareValues(
            if (first.id != chosen) 1 else 0,
            if (second.id != chosen) 1 else 0,
        )
}
