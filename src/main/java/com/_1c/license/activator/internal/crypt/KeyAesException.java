/*
 * Unchecked exception carrying a message and the cause, raised for AES key failures.
 */
package com._1c.license.activator.internal.crypt;

/**
 * Криптопровайдер не принимает ключ AES.
 */
public class KeyAesException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public KeyAesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
