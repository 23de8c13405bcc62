/*
 * Stand-in for the application server's transport layer (zero.network): decides whether a
 * channel wants a connection.
 */
package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

public interface Discriminator {

    /** 1 when the channel takes the connection. */
    int discriminate(VirtualConnection vc, Object discrimData);

    Class<?> getDiscriminatoryDataType();

    Channel getChannel();

    int getWeight();

    void cleanUpState(VirtualConnection vc);
}
