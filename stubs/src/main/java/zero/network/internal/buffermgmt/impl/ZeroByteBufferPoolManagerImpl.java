/*
 * Stand-in for the application server's transport layer (zero.network): the buffer pool
 * manager. Nothing is pooled; every buffer is a new heap buffer.
 */
package zero.network.internal.buffermgmt.impl;

import java.nio.ByteBuffer;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;

public class ZeroByteBufferPoolManagerImpl {

    private static final ZeroByteBufferPoolManagerImpl INSTANCE = new ZeroByteBufferPoolManagerImpl();

    public static ZeroByteBufferPoolManagerImpl getRef() {
        return INSTANCE;
    }

    public ZeroByteBuffer allocate(int size) {
        return new ZeroByteBuffer(ByteBuffer.allocate(size));
    }
}
