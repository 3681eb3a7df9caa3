// Stand-in for the maker's list-stream library, which no registry serves: only what this project calls.
package com._1c.v8.core.streams.api;

import java.io.IOException;

/**
 * Writes values, in order, into a list.
 */
public interface IListOutStream
{
    void put(String value);

    void put(long value);

    void close() throws IOException;
}
