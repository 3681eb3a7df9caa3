/*
 * Turns stored license data into LicensePermit and LicenseRequest objects: a full license from
 * bytes, a permit from a string paired with an existing request, or a bare request from bytes.
 * Each public reader skips a non-text prefix, then takes fields in a fixed order from a
 * TextListInStream over the remaining bytes, with readCustomerInfo, readComputerInfo and
 * readBoxInfo handling the grouped fields. Charset and date conversion, skipping, reading and
 * permit parsing all go through private static wrappers. Each wrapper links a call site on first
 * use through bootstrap, caches it in a shared Linkage slot and then calls it with invokeExact.
 * I/O, parse and list-stream failures reach callers as StreamException with a localized message.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.license.activator.crypt.CryptException;
import com._1c.license.activator.crypt.StreamException;
import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.ListStreamException;
import com._1c.v8.core.streams.text.TextListInStream;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final and stateless apart from the date formatter, so one instance can serve repeated calls; the
 * three public readers share that formatter through readBoxInfo and the date conversions.
 */
public final class Deserializer
{

    private final static Logger LOG = LoggerFactory.getLogger(Deserializer.class);

    /**
     * Pattern text comes from KeyAesException$Base64Codec.X; the formatter is passed as the first
     * argument to every date conversion wrapper, so changing it changes how the license start
     * date, request date and box release date are all parsed.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(KeyAesException$Base64Codec.X(""));

    /**
     * Reads a full license: header, start date, pins, serial, customer, computer (including its
     * trailing license-type integer), box, permission bits and a binary signature, in exactly that
     * order. Any field read out of order shifts every later read, because the list stream has no
     * field names, only positions.
     */
    public final LicensePermit deserializeLicenseInfo(byte[] license) throws StreamException
    {
        try
        {
            // The hex dump of the whole input is built only when debug logging is on, so normal
            // runs pay nothing for encoding.
            if (LOG.isDebugEnabled())
            {
                LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), //$NON-NLS-1$
                        BaseEncoding.base16().encode(license));
            }

            try (ByteArrayInputStream bais = new ByteArrayInputStream(license);)
            {
                // The header must be consumed from the raw byte stream before the reader is
                // wrapped around it; once InputStreamReader starts buffering, bytes can no longer
                // be skipped exactly at the byte level.
                skipHeader(bais);
                // The charset object is obtained from the call linked in cell 0, fed with the
                // string from KeyExtractor$Aes256cbcEncrypt.D; all three resources close in
                // reverse order when the block ends.
                try (InputStreamReader reader = new InputStreamReader(bais,
                    toCharset(KeyExtractor$Aes256cbcEncrypt.D("")));
                    final IListInStream i = new TextListInStream(reader))
                {
                    // The start date arrives as a long, is turned into text by the cell 3 call,
                    // and that text is parsed with the shared formatter by the cell 2 call; a
                    // ParseException from that path propagates out unchecked through Linkage.pass
                    // and is caught below.
                    final Date startDate = parseDate(dateFormat, longToString(i.getLong()));

                    // This integer is read only to advance the stream; its value is discarded.
                    i.getInt();
                    final String pin = i.getString();
                    final String prevPin = i.getString();
                    final String serial = i.getString();

                    // A second positional integer that is consumed and dropped so the customer
                    // block starts at the right element.
                    i.getInt();

                    final CustomerInfo customer = readCustomerInfo(i);
                    // Passing true makes readComputerInfo consume one extra integer after the
                    // resource list, which full licenses carry and requests do not.
                    final ComputerInfo computer = readComputerInfo(i, true);
                    final BoxInfo box = readBoxInfo(i);

                    // Read as a single long and stored unchanged in the permit; no bits are
                    // interpreted here.
                    final long permitions = i.getLong();

                    long size = 0;
                    byte sign[] = null;
                    // The signature is a binary element of the list stream; its sub-stream is
                    // closed before the builders run, so the sign array must be fully filled
                    // inside this block.
                    try (InputStream binFileInStream = i.getBinFile())
                    {

                        // The array length is whatever count the cell 4 call reports for the
                        // sub-stream; a count of zero yields an empty signature array.
                        size = available(binFileInStream);

                        // Narrowed to int for the array size; size is already an int value widened
                        // to long, so the cast does not truncate.
                        sign = new byte[(int) size];
                        // The count returned by the cell 5 call is ignored, so the array is used
                        // as filled by that single call.
                        read(binFileInStream, sign);
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), //$NON-NLS-1$
                                BaseEncoding.base16().encode(sign));
                        }

                    }

                    // Rebuilds the request that this license answers from the fields read above,
                    // so the permit carries both its own data and the originating request.
                    final LicenseRequest lr = new LicenseRequest.Builder()
                        .time(startDate)
                        .serial(serial)
                        .pin(pin)
                        .prevPin(prevPin)
                        .computer(computer)
                        .customer(customer)
                        .build();

                    return new LicensePermit.Builder()
                        .box(box)
                        .request(lr)
                        .permitions(permitions)
                        .sign(sign)
                        .build();

                }
            }
        }
        catch (ParseException | IOException | ListStreamException e)
        {
            // Every parse, I/O and list-stream failure is wrapped with the same localized "cannot
            // read the license" message, keeping the original as the cause.
            throw new StreamException(IMessagesList.INSTANCE.deserialize_license_exception(), e);
        }

    }

    /**
     * Builds a permit from a permit string plus a request the caller already has; only the box
     * info is read from the embedded data, while the signature comes straight from the parsed
     * permit and the permission bits come from the size bytes.
     */
    public final LicensePermit deserializeLicensePermit(LicenseRequest request, String permit)
        throws StreamException,
        CryptException
    {
        // The string is parsed once into an Instructs object by the cell 20 call; the three
        // extract calls then pull separate byte arrays from that same object.
        final Instructs i = parseInstructs(permit);
        // The extract wrappers return Object because their linked type is Object(Object); the
        // byte[] casts here fail with ClassCastException if a target returns anything else.
        final byte sign[] = (byte[]) extractSign(i);
        final byte data[] = (byte[]) extractData(i);
        final byte sizeBytes[] = (byte[]) extractSizeBytes(i);

        // Declared outside the try so it survives the stream block; on any caught failure the
        // method throws instead, so a null box is never built into the permit by this path.
        BoxInfo box = null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data))
        {
            // Data begins with a non-text block that is skipped at byte level before a reader is
            // created, just as skipHeader does for the other formats.
            skipBlock(bais);

            // Charset for the data comes from the cell 23 call; closing i2 closes its reader, and
            // the outer try closes bais.
            try (final IListInStream i2 = new TextListInStream(
                new InputStreamReader(bais, toCharsetAlt(KeyAesException$Base64Codec.X("")))))
            {
                // The data block is read only as far as the box fields; anything after them is
                // left unread.
                box = readBoxInfo(i2);
            }
        }
        catch (IOException | ParseException | ListStreamException e)
        {
            throw new StreamException(IMessagesList.INSTANCE.deserialize_license_exception(), e);
        }

        // The size bytes are turned into a PairPosSize by the cell 30 call, and the permission
        // value is then taken from that pair by the cell 29 call; neither step is inside the try,
        // so their failures are not turned into StreamException here.
        final PairPosSize pair = parsePairPosSize(sizeBytes);
        final long permitions = getPermitions(pair);

        // The caller's request object is attached as given, not read from the permit.
        return new LicensePermit.Builder()
            .box(box)
            .permitions(permitions)
            .request(request)
            .sign(sign)
            .build();
    }

    /**
     * Reads a request with the same layout as the opening part of a full license: header, start
     * date, an ignored integer, pin, previous pin, serial, another ignored integer, customer, then
     * computer without the license-type integer. No box, permissions or signature follow.
     */
    public final LicenseRequest deserializeLicenseRequest(byte[] license) throws StreamException
    {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(license);)
        {
            skipHeader(bais);
            try (final IListInStream i = new TextListInStream(
                new InputStreamReader(bais, toCharsetRequest(KeyExtractor$Aes256cbcEncrypt.D("")))))
            {
                // Same long-to-text-to-date path as the license reader, but through its own cells
                // (33 and 32), so the two readers link and cache independently.
                final Date startDate = parseDateRequest(dateFormat, longToStringRequest(i.getLong()));

                i.getInt();
                final String pin = i.getString();
                final String prevPin = i.getString();
                final String serial = i.getString();

                i.getInt();

                final CustomerInfo customer = readCustomerInfo(i);
                // False because a request record ends right after the computer resources, without
                // the extra integer a full license has.
                final ComputerInfo computer = readComputerInfo(i, false);

                return new LicenseRequest.Builder()
                    .time(startDate)
                    .pin(pin)
                    .prevPin(prevPin)
                    .serial(serial)
                    .computer(computer)
                    .customer(customer)
                    .build();
            }
        }
        catch (ParseException | IOException | ListStreamException e)
        {
            // Request failures use a separate localized message from license failures, so callers
            // can tell which format could not be read.
            throw new StreamException(IMessagesList.INSTANCE.deserialize_request_exception(), e);
        }

    }

    /**
     * Reads the box fields in stream order: code, name, serial number, then the release date as a
     * long. It is an instance method only because it needs the shared date formatter.
     */
    @SuppressWarnings("null")
    private BoxInfo readBoxInfo(final IListInStream i) throws ParseException
    {
        String boxCode = i.getString();
        String boxName = i.getString();
        String boxSerial = i.getString();
        final long lDate = i.getLong();
        // The date goes through cells 40 and 39, separate from the start-date cells, so a link
        // failure here does not affect start-date parsing.
        final Date boxReleaseDate = parseDateBox(dateFormat, longToStringBox(lDate));

        return new BoxInfo.Builder()
            .code(boxCode)
            .descr(boxName)
            .serNumber(boxSerial)
            .releaseDate(boxReleaseDate)
            .build();
    }

    /**
     * Reads a count followed by that many name/value resource pairs; each pair is preceded by
     * integers that are read and discarded. A count of zero or less adds no resources but still
     * consumes the count.
     */
    @SuppressWarnings("null")
    private static ComputerInfo readComputerInfo(final IListInStream i, boolean withLicenseType)
    {
        // Taken from the stream as is; no upper bound is applied, so a large count reads until the
        // stream errors.
        int compInfoCount = i.getInt();
        final ComputerInfo computer = new ComputerInfo();
        for (int j = 0; j < compInfoCount; ++j)
        {
            // Positional integers before the name and before the value are skipped so that
            // getString lands on the text fields.
            i.getInt();
            final String name = i.getString();
            i.getInt();
            final String value = i.getString();
            computer.addResource(new CompResource.Builder()
                .name(name)
                .value(value)
                .build());
        }

        // Only full licenses carry this trailing integer; reading it for a request would consume
        // the start of whatever follows.
        if (withLicenseType)
        {
            i.getInt();
        }
        return computer;
    }

    /**
     * Reads exactly fourteen strings in fixed order, from first name through room; the builder
     * calls below map them by position, so adding or reordering a field must be done in both lists
     * together.
     */
    @SuppressWarnings("null")
    private static CustomerInfo readCustomerInfo(final IListInStream i)
    {
        final String firstName = i.getString();
        final String middleName = i.getString();
        final String lastName = i.getString();
        final String email = i.getString();
        final String enterprise = i.getString();
        final String country = i.getString();
        final String zipCode = i.getString();
        final String state = i.getString();
        final String area = i.getString();
        final String town = i.getString();
        final String street = i.getString();
        final String house = i.getString();
        final String building = i.getString();
        final String room = i.getString();

        return new CustomerInfo.Builder()
            .firstName(firstName)
            .middleName(middleName)
            .lastName(lastName)
            .email(email)
            .enterprise(enterprise)
            .country(country)
            .zipCode(zipCode)
            .state(state)
            .area(area)
            .town(town)
            .street(street)
            .house(house)
            .building(building)
            .room(room)
            .build();
    }

    /**
     * Header layout as consumed here: two bytes skipped by the cell 41 call, then a block handled
     * by skipBlock. Return counts are ignored.
     */
    private void skipHeader(InputStream stream) throws IOException
    {
        skip(stream, 2L);
        skipBlock(stream);
    }

    /**
     * Delegates to the cell 42 call with argument 3; deserializeLicensePermit calls this directly
     * on its data bytes.
     */
    private static void skipBlock(InputStream stream) throws IOException
    {
        skipBlockLast(stream, 3L);
    }

    /**
     * Every wrapper below follows this pattern with its own cell index and method type. The first
     * call builds a call site through bootstrap and stores it, or stores the LinkageError if
     * linking fails; later calls reuse whichever was stored.
     */
    private static Charset toCharset(Object a0)
    {
        // Reading the slot first avoids re-running bootstrap on every call; a null slot means no
        // thread has finished linking this index yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                // Linkage.site receives the lookup, a name string, the required method type and a
                // descriptor string; the type must match the cast and arguments used at
                // invokeExact below.
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""), null);
            }
            catch (LinkageError error)
            {
                // A failed link is cached too, so every later call for this slot rethrows the same
                // error instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact requires the symbolic type Charset(Object) to equal the target type
            // exactly; Linkage.site has already checked that, so changing the cast or argument
            // type here breaks the call with WrongMethodTypeException.
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            // Rethrows the target's exception unchanged, checked ones included, so for example an
            // IOException from a linked read leaves this method although it declares none.
            throw Linkage.pass(e);
        }
    }

    /**
     * Looks up, once, a static method of this class whose type is bootstrapType and caches the
     * handle in cell 1; every other wrapper uses this handle to build its call site.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                // The lookup is made from inside Deserializer, so private static methods of this
                // class are reachable.
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(Deserializer.class, "", bootstrapType()), null); //$NON-NLS-1$
            }
            catch (ReflectiveOperationException error)
            {
                // Reflective failures such as a missing method are turned into the matching
                // LinkageError by Linkage.failure before being cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error here if the lookup failed earlier, so a failed bootstrap lookup
        // makes every not-yet-linked wrapper fail.
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object result, matching the bootstrap method's signature so
     * findStatic can locate it.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] b = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, b);
    }

    /**
     * Charset(Object), the exact type used by the three charset wrappers.
     */
    private static MethodType charsetType()
    {
        Class<?>[] b = { Object.class };
        return MethodType.methodType(Charset.class, b);
    }

    /**
     * Cell 2; called with the formatter and the date text from longToString. The Date(Object,
     * Object) type is shared with the request and box date wrappers.
     */
    private static Date parseDate(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (Date) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Date(Object, Object), used by cells 2, 32 and 39.
     */
    private static MethodType dateType()
    {
        Class<?>[] b = { Object.class, Object.class };
        return MethodType.methodType(Date.class, b);
    }

    /**
     * Cell 3; takes the primitive long from the stream directly, so no boxing occurs before
     * invokeExact.
     */
    private static String longToString(long a0)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longStringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * String(long), shared by cells 3, 33 and 40.
     */
    private static MethodType longStringType()
    {
        Class<?>[] b = { long.class };
        return MethodType.methodType(String.class, b);
    }

    /**
     * Cell 4; its int result becomes the signature array length in deserializeLicenseInfo.
     */
    private static int available(Object a0)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sizeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * int(Object), used only by available.
     */
    private static MethodType sizeType()
    {
        Class<?>[] b = { Object.class };
        return MethodType.methodType(int.class, b);
    }

    /**
     * Cell 5; the byte array is passed through as byte[], not Object, so the linked target must
     * accept exactly that parameter type.
     */
    private static int read(Object a0, byte[] a1)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", readType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * int(Object, byte[]), matching read's arguments and result.
     */
    private static MethodType readType()
    {
        Class<?>[] b = { Object.class, byte[].class };
        return MethodType.methodType(int.class, b);
    }

    /**
     * Cell 6; a void(Object) call with no result, linked and cached like the others.
     */
    private static void close(Object a0)
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * void(Object), shared by every single-argument void wrapper in this class.
     */
    private static MethodType closeType()
    {
        Class<?>[] b = { Object.class };
        return MethodType.methodType(void.class, b);
    }

    /**
     * Cell 7; two Object arguments and no result.
     */
    private static void addSuppressed(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(7,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(7, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * void(Object, Object), shared by every two-argument void wrapper.
     */
    private static MethodType suppressType()
    {
        Class<?>[] b = { Object.class, Object.class };
        return MethodType.methodType(void.class, b);
    }

    /**
     * Cell 8, linked with closeType.
     */
    private static void closeByteStreamNow(Object a0)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(8,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(8, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 9, linked with closeType.
     */
    private static void closeByteStreamFinal(Object a0)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(9,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(9, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 10, linked with suppressType.
     */
    private static void addSuppressedReader(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(10,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(10, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 11, linked with closeType.
     */
    private static void closeStreamReader(Object a0)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(11,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(11, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 12, linked with suppressType.
     */
    private static void addSuppressedList(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(12,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(12, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 13, linked with closeType.
     */
    private static void closeReader(Object a0)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(13,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(13, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 14, linked with closeType.
     */
    private static void closeReaderFinal(Object a0)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(14,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(14, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 15, linked with closeType.
     */
    private static void closeByteStream(Object a0)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(15,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(15, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 16, linked with suppressType.
     */
    private static void addSuppressedStream(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(16,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(16, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 17, linked with closeType.
     */
    private static void closeByteStreamLast(Object a0)
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(17,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(17, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 18, linked with closeType.
     */
    private static void closeStreamFinal(Object a0)
    {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(18,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(18, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 19; returns the raw Object from the target, which deserializeLicensePermit casts to
     * byte[] for the signature.
     */
    private static Object extractSign(Object a0)
    {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(19,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(19, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Object(Object), shared by the three extract wrappers.
     */
    private static MethodType objectType()
    {
        Class<?>[] b = { Object.class };
        return MethodType.methodType(Object.class, b);
    }

    /**
     * Cell 20; the permit string is passed as Object and the result is typed as Instructs by the
     * linked method type.
     */
    private static Instructs parseInstructs(Object a0)
    {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(20,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", instructsType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(20, null, error);
            }
        }
        try
        {
            return (Instructs) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Instructs(Object), used only by parseInstructs.
     */
    private static MethodType instructsType()
    {
        Class<?>[] b = { Object.class };
        return MethodType.methodType(Instructs.class, b);
    }

    /**
     * Cell 21; its result is cast to byte[] and read as the text data holding the box info.
     */
    private static Object extractData(Object a0)
    {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(21,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(21, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 22; its result is cast to byte[] and handed to parsePairPosSize.
     */
    private static Object extractSizeBytes(Object a0)
    {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(22,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(22, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 23; a separate slot from toCharset, so the permit reader links its charset call
     * independently of the license reader.
     */
    private static Charset toCharsetAlt(Object a0)
    {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(23,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(23, null, error);
            }
        }
        try
        {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 24, linked with suppressType.
     */
    private static void addSuppressedData(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(24,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(24, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 25, linked with closeType.
     */
    private static void closeDataStream(Object a0)
    {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(25,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(25, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 26, linked with suppressType.
     */
    private static void addSuppressedDataStream(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(26,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(26, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 27, linked with closeType.
     */
    private static void closeDataStreamLast(Object a0)
    {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(27,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(27, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 28, linked with closeType.
     */
    private static void closeDataStreamFinal(Object a0)
    {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(28,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(28, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 29; the primitive long result goes straight into the permit's permission bits.
     */
    private static long getPermitions(Object a0)
    {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(29,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(29, null, error);
            }
        }
        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * long(Object), used only by getPermitions.
     */
    private static MethodType longType()
    {
        Class<?>[] b = { Object.class };
        return MethodType.methodType(long.class, b);
    }

    /**
     * Cell 30; takes byte[] exactly, matching pairType.
     */
    private static PairPosSize parsePairPosSize(byte[] a0)
    {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(30,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pairType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(30, null, error);
            }
        }
        try
        {
            return (PairPosSize) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * PairPosSize(byte[]).
     */
    private static MethodType pairType()
    {
        Class<?>[] b = { byte[].class };
        return MethodType.methodType(PairPosSize.class, b);
    }

    /**
     * Cell 31; charset for the request reader, kept apart from cells 0 and 23.
     */
    private static Charset toCharsetRequest(Object a0)
    {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(31,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(31, null, error);
            }
        }
        try
        {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 32; request start date, called with the shared formatter.
     */
    private static Date parseDateRequest(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(32,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(32, null, error);
            }
        }
        try
        {
            return (Date) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 33; request start date text from the stream's long.
     */
    private static String longToStringRequest(long a0)
    {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(33,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longStringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(33, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 34, linked with suppressType.
     */
    private static void addSuppressedRequest(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(34,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(34, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 35, linked with closeType.
     */
    private static void closeRequestStream(Object a0)
    {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(35,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(35, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 36, linked with suppressType.
     */
    private static void addSuppressedRequestStream(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(36,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suppressType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(36, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 37, linked with closeType.
     */
    private static void closeRequestStreamLast(Object a0)
    {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(37,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(37, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 38, linked with closeType.
     */
    private static void closeRequestStreamFinal(Object a0)
    {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(38,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", closeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(38, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 39; box release date, parsed with the shared formatter.
     */
    private static Date parseDateBox(Object a0, Object a1)
    {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(39,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dateType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(39, null, error);
            }
        }
        try
        {
            return (Date) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 40; box release date text.
     */
    private static String longToStringBox(long a0)
    {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(40,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longStringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(40, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 41; skipHeader uses it to step past the first two bytes.
     */
    private static long skip(Object a0, long a1)
    {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(41,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", skipType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(41, null, error);
            }
        }
        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /**
     * long(Object, long), shared by skip and skipBlockLast.
     */
    private static MethodType skipType()
    {
        Class<?>[] b = { Object.class, long.class };
        return MethodType.methodType(long.class, b);
    }

    /**
     * Cell 42; the last slot, which is why the Linkage array holds 43 entries.
     */
    private static long skipBlockLast(Object a0, long a1)
    {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(42,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", skipType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(42, null, error);
            }
        }
        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable e)
        {
            throw Linkage.pass(e);
        }
    }

    /*
     * Decodes the encoded owner class, method name and descriptor with the given key
     * and binds the resulting method handle into a constant call site.
     */
    private static Object bootstrap(Object caller, Object key, Object type, Object descriptor)
    {
        // Only one pass through the loop can happen: attempt is set to 2 at the start of the body,
        // so a caught exception's continue ends the loop and reaches the BootstrapMethodError.
        int attempt;

        for (attempt = 0; attempt == 0;)
        {
            MethodHandle mh;
            try
            {
                attempt = 2;
                int state0 = 0;
                int state1 = 0;
                int state2 = 0;
                int state3 = 0;
                // The first eight key characters are packed into four 32-bit words, odd-index
                // character in the high half; a key shorter than eight characters throws here and
                // ends in BootstrapMethodError.
                int[] keyWords = new int[4];
                char[] keyChars;
                // Accepts either a char[] or a String; a char[] is used directly and is therefore
                // decoded in place, while a String is copied first.
                try
                {
                    keyChars = (char[]) key;
                }
                catch (Exception e)
                {
                    keyChars = ((String) key).toCharArray();
                }
                // Example: characters 0x0001 and 0x0002 at positions 0 and 1 give keyWords[0] =
                // 0x00020001.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];

                char[] chars;
                // Same char[]-or-String handling as the key; the decoded result replaces the
                // contents of a passed char[].
                try
                {
                    chars = (char[]) descriptor;
                }
                catch (Exception e)
                {
                    chars = ((String) descriptor).toCharArray();
                }
                // Each character is XORed with 16 bits taken from the four state words, which are
                // never reset, so every block depends on all blocks before it.
                for (int index = 0, length = chars.length; index < length; index++)
                {
                    // At positions 0, 8, 16 and so on the state is stirred for 48 rounds, cycling
                    // through the four key words plus the round number, before the next eight
                    // characters are processed.
                    if (index % 8 == 0)
                    {
                        for (int round = 0; round <= 47; round++)
                        {
                            state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                            state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                            state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                            state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0 to 3 and 4 to 7 use the same mapping: even positions take the
                    // upper 16 bits of state0 or state2, odd positions take the lower 16 bits of
                    // state1 or state3 via the char cast.
                    switch (index % 8)
                    {
                    case 0:
                        chars[index] = (char) (chars[index] ^ (state0 >> 16));
                        break;
                    case 1:
                        chars[index] = (char) (chars[index] ^ state1);
                        break;
                    case 2:
                        chars[index] = (char) (chars[index] ^ (state2 >> 16));
                        break;
                    case 3:
                        chars[index] = (char) (chars[index] ^ state3);
                        break;
                    case 4:
                        chars[index] = (char) (chars[index] ^ (state0 >> 16));
                        break;
                    case 5:
                        chars[index] = (char) (chars[index] ^ state1);
                        break;
                    case 6:
                        chars[index] = (char) (chars[index] ^ (state2 >> 16));
                        break;
                    case 7:
                        chars[index] = (char) (chars[index] ^ state3);
                        break;
                    default:
                        break;
                    }
                }
                // Decoded layout: chars[1] holds the owner class name length L, the name starts at
                // index 2, and the class is loaded through the loader of Deserializer.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // chars[L + 2] holds the method name length M, and the name starts at index L + 3.
                final String methodName = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
                // Example: with L = 5 and M = 3 the owner spans indexes 2 to 6, the method name
                // length sits at 7, the name spans 8 to 10, and the descriptor starts at 11.
                final int descStart = chars[1] + chars[chars[1] + 2] + 3;
                // Everything after the method name is taken as a JVM method descriptor and
                // resolved with this class's loader.
                final MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descStart, chars.length - descStart),
                    Deserializer.class.getClassLoader());
                // The first decoded character selects the lookup kind: the one listed value means
                // a static method, any other value a virtual one.
                switch (chars[0])
                {
                case '\u00b8':
                    mh = ((MethodHandles.Lookup) caller).findStatic(owner, methodName, methodType);
                    break;
                default:
                    mh = ((MethodHandles.Lookup) caller).findVirtual(owner, methodName, methodType);
                    break;
                }
                // Adapts the handle to the type the caller asked for; if no adaptation exists,
                // asType throws and linking fails with BootstrapMethodError.
                mh = mh.asType((MethodType) type);
            }
            catch (final Exception ex)
            {
                // Any failure from decoding, class loading, lookup or adaptation lands here; the
                // original exception is not kept as a cause.
                continue;
            }
            // A ConstantCallSite pins the target for good, so each cached slot always invokes the
            // same method.
            return new ConstantCallSite(mh);
        }
        throw new BootstrapMethodError();
    }

    /*
     * Caches the linked call sites (or the linkage error) per call site index.
     */
    private static final class Linkage
    {

        /**
         * Throws any Throwable without wrapping by letting the compiler infer an unchecked T. The
         * declared RuntimeException result exists only so callers can write throw Linkage.pass(e);
         * the method never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }

        /**
         * One slot per call site index, 0 through 42; the atomic array lets several threads race
         * to link a slot while only the first result is kept.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(43);

        /**
         * The linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;

        /**
         * Non-null only when linking failed; get gives it priority over value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result per slot; a thread that loses the race
         * discards its own result and returns the winner's, so every caller of one slot sees the
         * same object.
         */
        static Linkage keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored LinkageError on every call rather than only the first, so a failed
         * slot stays failed for the life of the class.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested method type.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                // Exact type equality is what lets the wrappers use invokeExact safely; a
                // bootstrap that returned an adapted but different type is rejected here.
                if (!((CallSite) o).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return o;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                // Checked and runtime exceptions, including the two thrown just above, become
                // BootstrapMethodError with the original as cause.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters, runs it, and passes its result through an identity handle for the class in
         * args[2], which casts the result to that class. Here args[2] must be a Class, not a
         * MethodType as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the LinkageError the JVM would raise for the same
         * problem: access failures become IllegalAccessError, missing methods NoSuchMethodError,
         * missing fields NoSuchFieldError, and anything else IncompatibleClassChangeError.
         */
        @SuppressWarnings("null")
        static LinkageError failure(ReflectiveOperationException e)
        {
            LinkageError error;
            // A LinkageError already present as the cause is returned as is, with no new error
            // built around it.
            if (e.getCause() instanceof LinkageError)
            {
                return (LinkageError) e.getCause();
            }
            else
            {
                error = new IncompatibleClassChangeError(e.getMessage());
            }
            // Later checks overwrite the default set just above, so the most specific matching
            // kind wins.
            if (e instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the reflective exception's own cause when present, otherwise the
            // reflective exception itself, so the root failure stays reachable.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

    /**
     * Localized messages for the two StreamException cases; the DefaultString text is what appears
     * when no translation is found.
     */
    @Localizable
    interface IMessagesList
    {
        /**
         * A single shared proxy created by LocalizableFactory; the readers call it only when they
         * are about to throw.
         */
        IMessagesList INSTANCE = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot read the license request.")
        String deserialize_request_exception();

        @DefaultString("Cannot read the license.")
        String deserialize_license_exception();
    }
}
