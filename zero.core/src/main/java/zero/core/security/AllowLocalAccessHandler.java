package zero.core.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Base of handlers that let a request through only when it comes from this machine.
 */
public class AllowLocalAccessHandler {

    /**
     * @param remoteAddress the numeric address of the client
     * @return true if the address is a loopback address or belongs to one of this host's network
     *         adapters
     */
    public boolean isALocalAdapter(String remoteAddress) {
        // Rejected up front because InetAddress.getByName treats an empty host as the loopback
        // address, which would pass the check below.
        if (remoteAddress == null || remoteAddress.length() == 0) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(remoteAddress);
            // getByInetAddress returns null when no local network interface has the address.
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (UnknownHostException e) {
            return false;
        } catch (SocketException e) {
            return false;
        }
    }
}
