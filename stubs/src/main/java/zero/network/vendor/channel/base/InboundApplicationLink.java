/*
 * Stand-in for the application server's transport layer (zero.network): base class of the
 * application's connection link. The transport puts its own link (the device link) into the
 * virtual connection's state map under DEVICE_LINK before it calls ready().
 */
package zero.network.vendor.channel.base;

import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.framework.VirtualConnection;

public abstract class InboundApplicationLink implements ConnectionLink {

    public static final String DEVICE_LINK = "zero.network.deviceLink";

    protected VirtualConnection vc;

    protected void init(VirtualConnection vc) {
        this.vc = vc;
    }

    public ConnectionLink getDeviceLink() {
        return (ConnectionLink) vc.getStateMap().get(DEVICE_LINK);
    }

    public Object getChannelAccessor() {
        return this;
    }

    /** Hands the end of the request down to the transport. */
    public void close(VirtualConnection vc, Exception e) {
        getDeviceLink().close(vc, e);
    }
}
