package org.net.upload;

/** A key that goes with a request's device data: its type and its encoded bytes. */
public class SecretKey {
    public final byte type;
    public final byte[] key;

    public SecretKey(byte type, byte[] key) {
        this.type = type;
        this.key = key;
    }
}
