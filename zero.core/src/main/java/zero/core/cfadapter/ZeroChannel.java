/*
 * An inbound channel that accepts every connection and gives each virtual connection one ZeroLink.
 * Each link is built from a request handler and a TCP connection listener, both taken from the
 * channel's property bag in the constructor. The channel's discriminator is created with this
 * channel and the configured weight. discriminate always matches. The start, stop, init, update,
 * destroy and cleanUpState methods do nothing.
 */
package zero.core.cfadapter;

import java.util.Map;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.Discriminator;
import zero.network.vendor.channel.base.InboundApplicationChannel;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

public class ZeroChannel extends InboundApplicationChannel {

    /** Property indicating channel framework adapter class to call */

    public static final String CHANNEL_FRAMEWORK_ADAPTER_PROPERTY = "channel.framework.adapter";

    /** Property indicating the connection listener */

    public static final String CONNECTION_LISTENER_PROPERTY = "conectionListener";

    /** Key used in VC to identify instance of ZeroLink. */

    private static final String LINK_KEY = "ZeroLink";

    /** Instance of discriminator */

    private Discriminator discriminatorInstance = null;

    /** Instance of ChannelFrameworkAdapter to call */

    private ZeroHttpRequestHandler handler=null;

    /** The connection listener */

    private TCPConnectionListener listener=null;

    /**
     * Constructor.
     *
     * @param config
     */


    public ZeroChannel( ChannelData config) {

        super(config);


        Map<String, Object> prop = config.getPropertyBag();



        // Only a ChannelFrameworkAdapter instance is taken, so it must also be a
        // ZeroHttpRequestHandler. Any other value, or no value, leaves the handler null, and links
        // are then built with a null handler.
        Object tmpValue = prop.get(CHANNEL_FRAMEWORK_ADAPTER_PROPERTY);

        if (tmpValue instanceof ChannelFrameworkAdapter) {

            handler= (ChannelFrameworkAdapter) tmpValue;



        }



        // The lookup uses the exact key in CONNECTION_LISTENER_PROPERTY. A value of any other type
        // leaves the listener null.
        tmpValue = prop.get(CONNECTION_LISTENER_PROPERTY);



        if (tmpValue instanceof TCPConnectionListener) {

            listener = (TCPConnectionListener) tmpValue;

        }



        // getWeight reads the same configured weight, so the discriminator and the channel report
        // one value.
        discriminatorInstance = new ZeroDiscriminator(this, config.getDiscriminatorWeight());



    }



    /**
     * Neither the virtual connection nor the data is examined.
     */
    public int discriminate(VirtualConnection vc, Object deiscrimData)  {

        // Always reports a match

        return 1;

    }



    public Class<?> getDiscriminatoryDataType() {

        return ZeroByteBuffer.class;

    }



    public Channel getChannel() {

        return this;

    }



    public Map getProperties() {

        return null;

    }



    public int getWeight() {

        return config.getDiscriminatorWeight();

    }



    public Discriminator getDiscriminator() {

        return discriminatorInstance;

    }



    public ConnectionLink getConnectionLink(VirtualConnection vc) {

        // The link is kept in the connection's own state map under LINK_KEY. Repeated calls for
        // one virtual connection therefore return the same ZeroLink, and a new link is built only
        // on the first call.
        ZeroLink link = (ZeroLink) vc.getStateMap().get(LINK_KEY);

        if (link == null) {

        	link = new ZeroLink(handler, listener);

            vc.getStateMap().put(LINK_KEY, link);

        }



        return link;

    }



    public Class<?> getDeviceInterface() {

        return HttpInboundServiceContext.class;

    }



    public void update(ChannelData cc) {

        // There's no dynamic config that needs to be done here.

    }



    public void start() {

    }



    public void stop(long ms) {

    }



    public void init() {

    }



    public void destroy() {

        // There's no cleanup for us to do here.

    }



    public void cleanUpState(VirtualConnection vc) {

    }

}
