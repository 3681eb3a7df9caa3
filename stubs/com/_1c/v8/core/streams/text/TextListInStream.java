// Stand-in for the maker's list-stream library, which no registry serves: only what this project calls.
package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.ListStreamException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads a text list written by {@link TextListOutStream} and hands its values back in order.
 */
public class TextListInStream implements IListInStream
{
    private final Reader reader;

    private final List<Object> values = new ArrayList<>();

    private int next;

    public TextListInStream(Reader reader) throws IOException, ParseException
    {
        this.reader = reader;
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read = reader.read(buffer); read != -1; read = reader.read(buffer))
        {
            text.append(buffer, 0, read);
        }
        parse(text.toString().trim());
    }

    private void parse(String text) throws ParseException
    {
        if (!text.startsWith("{") || !text.endsWith("}"))
        {
            throw new ParseException("A list starts with { and ends with }", 0);
        }
        int end = text.length() - 1;
        int pos = 1;
        while (pos < end)
        {
            if (text.charAt(pos) == '"')
            {
                StringBuilder value = new StringBuilder();
                for (pos++;; pos++)
                {
                    if (pos >= end)
                    {
                        throw new ParseException("A string is not closed", pos);
                    }
                    if (text.charAt(pos) == '"' && (pos + 1 >= end || text.charAt(pos + 1) != '"'))
                    {
                        break;
                    }
                    if (text.charAt(pos) == '"')
                    {
                        pos++;
                    }
                    value.append(text.charAt(pos));
                }
                values.add(value.toString());
                pos++;
            }
            else
            {
                int start = pos;
                while (pos < end && text.charAt(pos) != ',')
                {
                    pos++;
                }
                try
                {
                    values.add(Long.valueOf(text.substring(start, pos)));
                }
                catch (NumberFormatException e)
                {
                    throw new ParseException("Not a number: " + text.substring(start, pos), start);
                }
            }
            if (pos < end && (text.charAt(pos) != ',' || pos + 1 == end))
            {
                throw new ParseException("A value is not followed by a comma and another value", pos);
            }
            pos++;
        }
    }

    @Override
    public long getLong()
    {
        return next(Long.class);
    }

    @Override
    public int getInt()
    {
        long value = next(Long.class);
        if (value != (int) value)
        {
            throw new ListStreamException("Value " + next + " is not an int: " + value);
        }
        return (int) value;
    }

    @Override
    public String getString()
    {
        return next(String.class);
    }

    @Override
    public InputStream getBinFile()
    {
        String value = next(String.class);
        try
        {
            return new ByteArrayInputStream(Base64.getDecoder().decode(value));
        }
        catch (IllegalArgumentException e)
        {
            throw new ListStreamException("Value " + next + " is not base64", e);
        }
    }

    @Override
    public void close()
    {
        try
        {
            reader.close();
        }
        catch (IOException e)
        {
            throw new ListStreamException("Cannot close the list", e);
        }
    }

    private <T> T next(Class<T> kind)
    {
        if (next >= values.size())
        {
            throw new ListStreamException("The list has no value " + (next + 1));
        }
        Object value = values.get(next++);
        if (!kind.isInstance(value))
        {
            throw new ListStreamException("Value " + next + " is not a " + kind.getSimpleName());
        }
        return kind.cast(value);
    }
}
