package javax.crypto.a;

import javax.crypto.SecretKey;

public interface c extends SecretKey
{
}
