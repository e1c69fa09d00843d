/*
 * Holds the snapshot scale percentage and the white-pixel percentage threshold that BlankChecker
 * uses.
 */
package com.ixmeto.webview.extras

class BlankCheckConfig(val scaleRatio: Int = 10, val checkRate: Double = 99.9) {
    override fun toString(): String {
        return "BlankCheckConfig:scaleRatio=$scaleRatio, checkRate=$checkRate"
    }
}
