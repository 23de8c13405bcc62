/*
 * Stand-in for the application server's transport layer (zero.network): channel data built from
 * a property bag and a discriminator weight.
 */
package zero.network.internal.channel;

import java.util.Map;

import zero.network.vendor.channel.framework.ChannelData;

public class ChannelDataImpl implements ChannelData {

    private final Map<String, Object> propertyBag;
    private final int weight;

    public ChannelDataImpl(Map<String, Object> propertyBag, int weight) {
        this.propertyBag = propertyBag;
        this.weight = weight;
    }

    public Map<String, Object> getPropertyBag() {
        return propertyBag;
    }

    public int getDiscriminatorWeight() {
        return weight;
    }
}
