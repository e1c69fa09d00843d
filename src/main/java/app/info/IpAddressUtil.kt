/*
 * Finds a local IP address by walking every network interface and its addresses, returning the
 * first non-loopback one or null.
 */
package app.info

import java.net.NetworkInterface
import java.net.SocketException

object IpAddressUtil {
    fun getLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        // 返回第一个非回环的 IP 地址
                        return inetAddress.hostAddress.toString()
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        // Reached when no non-loopback address exists or the interface enumeration throws
        // SocketException.
        return null
    }
}
