package cool.taomu.framework.crypto;

/**
 * Standard Base64 encoding of the bytes it is given.
 */
public class Base64 implements ICrypto {

    private byte[] data;

    public Base64() {
    }

    public Base64(byte[] data) {
        this.data = data;
    }

    @Override
    public ICrypto setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public byte[] encode() {
        // Throws NullPointerException if no data was set. Two input bytes become four characters
        // ending in "=".
        return java.util.Base64.getEncoder().encode(this.data);
    }
}
