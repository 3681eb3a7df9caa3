// Stand-in for the maker's list-stream library, which no registry serves: only what this project calls.
package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.api.ListStreamException;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the values put, in order, as one text list such as {1,"text"}; a quote inside a string is doubled.
 */
public class TextListOutStream implements IListOutStream
{
    private final Writer writer;

    private boolean started;

    public TextListOutStream(Writer writer)
    {
        this.writer = writer;
    }

    @Override
    public void put(String value)
    {
        write('"' + value.replace("\"", "\"\"") + '"');
    }

    @Override
    public void put(long value)
    {
        write(Long.toString(value));
    }

    @Override
    public void close() throws IOException
    {
        writer.write(started ? "}" : "{}");
        writer.flush();
    }

    private void write(String value)
    {
        try
        {
            writer.write(started ? "," : "{");
            writer.write(value);
            started = true;
        }
        catch (IOException e)
        {
            throw new ListStreamException("Cannot write the list value " + value, e);
        }
    }
}
