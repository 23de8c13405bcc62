/*
 * Stand-in for the application server's transport layer (zero.network): the configuration a
 * channel is built from.
 */
package zero.network.vendor.channel.framework;

import java.util.Map;

public interface ChannelData {

    Map<String, Object> getPropertyBag();

    int getDiscriminatorWeight();
}
