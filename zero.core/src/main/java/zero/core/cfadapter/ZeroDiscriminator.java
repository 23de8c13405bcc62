package zero.core.cfadapter;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.Discriminator;
import zero.network.vendor.channel.framework.VirtualConnection;

/**
 * The discriminator of a {@link ZeroChannel}: the channel itself answers for it, with the weight
 * it was built with.
 */
public class ZeroDiscriminator implements Discriminator {

    private final ZeroChannel channel;
    private final int weight;

    /**
     * The weight is fixed here; all other answers come from the channel.
     */
    public ZeroDiscriminator(ZeroChannel channel, int weight) {
        this.channel = channel;
        this.weight = weight;
    }

    /**
     * Forwarded unchanged, so the channel's own rules decide the result.
     */
    public int discriminate(VirtualConnection vc, Object discrimData) {
        return channel.discriminate(vc, discrimData);
    }

    public Class<?> getDiscriminatoryDataType() {
        return channel.getDiscriminatoryDataType();
    }

    /**
     * Returns the channel this discriminator was built with.
     */
    public Channel getChannel() {
        return channel;
    }

    public int getWeight() {
        return weight;
    }

    public void cleanUpState(VirtualConnection vc) {
        channel.cleanUpState(vc);
    }
}
