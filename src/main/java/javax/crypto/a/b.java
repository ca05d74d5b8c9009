package javax.crypto.a;

import java.math.BigInteger;
import java.security.PublicKey;

public interface b extends PublicKey, d
{
    /**
     * Returns the component of this public key
     *
     * @return the component of this public key
     */
    BigInteger getY();
}
