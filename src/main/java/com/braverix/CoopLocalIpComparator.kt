/*
 * Sorts interfaces by scoring name prefixes: wlan first, then hotspot names, eth, others, and
 * cellular prefixes last.
 */
package com.braverix

import java.net.NetworkInterface

/** Orders network interfaces by name: Wi-Fi (wlan) first, mobile data last. */
class CoopLocalIpComparator : Comparator<NetworkInterface> {
    override fun compare(a: NetworkInterface, b: NetworkInterface): Int {
        fun score(nif: NetworkInterface): Int {
            // A null name counts as empty and scores 5. Equal scores compare as 0, so order within
            // a group is left to the sort.
            val name = nif.name ?: ""
            return when {
                name.startsWith("wlan") -> 0
                name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap") -> 1
                name.startsWith("eth") -> 2
                name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") -> 9
                else -> 5
            }
        }
        return score(a).compareTo(score(b))
    }
}
