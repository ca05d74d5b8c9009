package javax.crypto.a;

import java.math.BigInteger;
import java.security.PrivateKey;

public interface a extends PrivateKey, d
{
    /**
     * Returns the exponent of this private key
     *
     * @return the exponent of this private key
     */
    BigInteger getX();
}
