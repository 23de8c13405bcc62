/*
 * Stand-in for the application server's transport layer (zero.network): the byte buffer that
 * carries request and response bodies, here a thin wrapper around java.nio.ByteBuffer.
 */
package zero.network.vendor.buffermgmt;

import java.nio.ByteBuffer;

public class ZeroByteBuffer {

    private final ByteBuffer buffer;

    public ZeroByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int position() {
        return buffer.position();
    }

    public ZeroByteBuffer position(int newPosition) {
        buffer.position(newPosition);
        return this;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public byte get() {
        return buffer.get();
    }

    public ZeroByteBuffer get(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
        return this;
    }

    public ZeroByteBuffer put(byte[] src) {
        buffer.put(src);
        return this;
    }

    public ZeroByteBuffer flip() {
        buffer.flip();
        return this;
    }

    /** Buffers are not pooled here, so there is nothing to give back. */
    public void release() {
    }
}
