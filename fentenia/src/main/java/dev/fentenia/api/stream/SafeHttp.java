package dev.fentenia.api.stream;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** The address checks made before any request leaves for the internet. */
public final class SafeHttp {

    private SafeHttp() { }

    /**
     * Whether an address lies on the public internet: not loopback, any-local, link-local,
     * site-local, multicast, carrier-grade NAT (100.64.0.0/10) or IPv6 unique-local (fc00::/7),
     * also in the IPv4-mapped IPv6 form (::ffff:a.b.c.d).
     */
    public static boolean publicAddress(InetAddress address) {
        byte[] b = address.getAddress();
        if (address instanceof Inet6Address) {
            if (isMapped(b)) {
                try {
                    return publicAddress(InetAddress.getByAddress(Arrays.copyOfRange(b, 12, 16)));
                } catch (UnknownHostException e) {
                    return false; // cannot happen with four bytes
                }
            }
            if ((b[0] & 0xfe) == 0xfc) return false;
        }
        if (address instanceof Inet4Address && (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64) return false;
        return !(address.isLoopbackAddress() || address.isAnyLocalAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress());
    }

    /** Ten zero bytes, then 0xffff. */
    private static boolean isMapped(byte[] b) {
        for (int i = 0; i < 10; i++) if (b[i] != 0) return false;
        return (b[10] & 0xff) == 0xff && (b[11] & 0xff) == 0xff;
    }
}
