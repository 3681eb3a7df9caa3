/*
 * Unchecked exception carrying a message and the cause, raised for RSA key failures.
 */
package com._1c.license.activator.internal.crypt;

/**
 * Криптопровайдер не принимает ключ RSA.
 */
public class KeyRsaException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public KeyRsaException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
