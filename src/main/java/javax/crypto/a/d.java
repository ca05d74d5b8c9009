package javax.crypto.a;

import javax.crypto.spec.DHParameterSpec;

public interface d
{
    /**
     * Returns the parameters used for the this key.
     * @return the parameters used for this key
     */
    DHParameterSpec getParams();
}
