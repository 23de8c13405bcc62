/*
 * Stand-in for the application server's transport layer (zero.network): told when a request
 * starts and ends being serviced.
 */
package zero.network.vendor.tcp.channel;

public interface TCPConnectionListener {

    void increaseActiveConnections();

    void decreaseActiveConnections();
}
