/*
 * Unchecked exception for failed encryption or decryption, carrying a message and, through the
 * second constructor, its cause.
 */
package com._1c.license.activator.crypt;

/**
 * Шифрование или расшифровка не удались.
 */
public class CryptException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public CryptException(String message)
    {
        super(message);
    }

    public CryptException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
