// Stand-in for the maker's list-stream library, which no registry serves: only what this project calls.
package com._1c.v8.core.streams.api;

import java.io.InputStream;

/**
 * Hands back the values of a list, in order.
 */
public interface IListInStream extends AutoCloseable
{
    long getLong();

    int getInt();

    String getString();

    InputStream getBinFile();

    @Override
    void close();
}
