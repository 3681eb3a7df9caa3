package com._1c.license.activator.crypt;

/**
 * Данные лицензии не удалось записать или прочитать.
 */
public class StreamException extends Exception
{
    private static final long serialVersionUID = 1L;

    public StreamException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
