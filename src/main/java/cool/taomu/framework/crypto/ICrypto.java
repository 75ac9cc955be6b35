package cool.taomu.framework.crypto;

/**
 * An encoder over a byte array: setData gives the bytes, encode returns them encoded.
 */
public interface ICrypto {

    /**
     * Base64 returns itself, so setData(...).encode() can be chained.
     */
    ICrypto setData(byte[] data);

    byte[] encode();
}
