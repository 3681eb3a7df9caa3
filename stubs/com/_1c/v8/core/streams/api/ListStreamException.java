// Stand-in for the maker's list-stream library, which no registry serves: only what this project calls.
package com._1c.v8.core.streams.api;

/**
 * A list stream could not hand back or take a value.
 */
public class ListStreamException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ListStreamException(String message)
    {
        super(message);
    }

    public ListStreamException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
