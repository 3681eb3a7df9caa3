/*
 * Turns a LicenseRequest, or a LicensePermit that holds one, into bytes. Fields go in a fixed
 * order into a text list stream. That stream sits on an OutputStreamWriter over an in-memory
 * buffer. A permit then adds its box fields and permissions, followed by an encoded signature
 * between prefix and suffix bytes. Both public methods share serializeRequest, the instance's
 * dateFormat and the optional length-and-checksum wrapping. Most steps run through private helpers
 * that each own one cell of Linkage.cells, link it once through bootstrap, cache the call site or
 * the LinkageError, and call the target with invokeExact.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.StreamException;
import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.api.ListStreamException;
import com._1c.v8.core.streams.text.TextListOutStream;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance has its own dateFormat, but the linked call sites are static, so every instance
 * uses the same site for each cell. Only the first result stored in a cell is kept.
 */
@SuppressWarnings("javadoc")
public final class Serializer
{

    /**
     * Used only for debug output. Each use is guarded by isDebugEnabled, so the hex encoding runs
     * only when debug logging is on.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Serializer.class);

    /**
     * A zero-length array has no elements that could change, so one shared instance serves every
     * header call.
     */
    private static final byte[] EMPTY = new byte[0];
    /**
     * The pattern comes from a KeyAesException$Base64Codec.X call at construction.
     * SimpleDateFormat is not thread-safe, and this instance serves both the request time and the
     * release date of every call, so one Serializer should not run calls concurrently.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
        KeyAesException$Base64Codec.X(""));

    /**
     * Works in two stages. First the request and box fields go through the list stream into
     * buffer. Then, after the stream is closed, the signature block is appended to the same buffer
     * and the bytes are taken. Both stages report failure as StreamException with the
     * serialize_license_exception text and the original cause. link, its request and its box are
     * dereferenced without checks, so they must be non-null.
     */
    public final byte[] serializeLicensePermit(LicensePermit link, boolean withRandom, boolean withTime,
        boolean isInner) throws StreamException
    {
        // Holds both the encoded list text and the signature bytes appended later, so their order
        // in the output is the order of the writes below.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            // The charset comes from call site 0 and is fixed for the whole call; every field's
            // bytes depend on it.
            final IListOutStream stream = new TextListOutStream(
                new OutputStreamWriter(buffer, permitCharset(KeyAesException$Base64Codec.X(""))));
            // primary records a failure of the body so that a later close error is attached to it
            // rather than replacing it, the same effect as try-with-resources.
            Throwable primary = null;
            try
            {
                try
                {
                    // Call site 2 receives buffer and EMPTY before any field is written, so
                    // whatever it writes goes straight into buffer ahead of the list text.
                    writeHeader(buffer, EMPTY);
                    // The request fields come first, in the order serializeRequest defines, and
                    // the box fields follow them.
                    serializeRequest(link.getRequest(), withRandom, withTime, stream);

                    final BoxInfo box = link.getBox();
                    // A null box string is written as an empty string so each field keeps its
                    // position in the list.
                    stream.put(box.getCode() != null ? box.getCode() : "");
                    stream.put(box.getDescr() != null ? box.getDescr() : "");
                    stream.put(box.getSerial() != null ? box.getSerial() : "");
                    // A missing release date still takes one slot, as an empty string; without it
                    // the permissions would shift into the date's position.
                    if (box.getReleaseDate() != null)
                    {
                        // Call site 4 takes dateFormat and the date and returns a String; call
                        // site 3 turns that String into the long that is written.
                        stream.put(toMillis(formatReleaseDate(dateFormat, box.getReleaseDate())));
                    } else
                    {
                        stream.put("");
                    }
                    // The last list item; the signature is not part of the list and is appended
                    // after the stream is closed.
                    stream.put(link.getPermitions());

                    // Only the raw signature is logged here, as base16 text.
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(KeyAesException$Base64Codec.X(""), //$NON-NLS-1$
                            BaseEncoding.base16().encode(link.getSign()));
                    }
                } catch (Throwable e)
                {
                    // Recorded before rethrowing, so the outer handler knows a close error must
                    // become suppressed.
                    primary = e;
                    throw e;
                }
            } catch (Throwable e)
            {
                // When the body failed, a failure in close is attached to primary through call
                // site 5, and the body failure is what propagates.
                if (primary != null)
                {
                    try
                    {
                        stream.close();
                    } catch (Throwable closeError)
                    {
                        addSuppressedPermit(primary, closeError);
                    }
                } else
                {
                    stream.close();
                }
                throw e;
            }
            // On success, close runs before buffer is read or extended, so everything close writes
            // or flushes lands before the signature block.
            stream.close();
        } catch (IOException | ListStreamException e)
        {
            // Both I/O and list-stream failures from the first stage are wrapped with the
            // localized message, keeping the cause.
            throw new StreamException(IMessagesList.INSTANCE.serialize_license_exception(), e);
        }

        try
        {
            // A fresh Base64Codec is made for each call and passed into call site 7.
            Base64Codec encoder = new Base64Codec();
            // Call site 7 takes the codec and the raw signature and returns a String. Call site 6
            // turns that String into the byte[] written below.
            byte[] encodedBytes = (byte[]) toBytes(encodeBase64(encoder, link.getSign()));
            // The prefix, encoded signature and suffix are appended right after the list text, in
            // that order, through call sites 8, 10 and 11. The prefix and suffix bytes themselves
            // come from call sites 9 and 12.
            writePrefix(buffer, (byte[]) getPrefixBytes(new String(KeyAesException$Base64Codec.X(""))));
            writeSignature(buffer, encodedBytes);
            writeSuffix(buffer, (byte[]) getSuffixBytes(new String(KeyAesException$Base64Codec.X(""))));
            // Call site 13 reads the whole buffer, list text plus signature block, and returns the
            // permit bytes.
            final byte[] data = (byte[]) toPermitBytes(buffer);
            if (LOG.isDebugEnabled())
            {
                LOG.debug(KeyAesException$Base64Codec.X(""), BaseEncoding.base16().encode(data));
            }
            // With isInner the bytes get the length prefix and checksum from wrapWithChecksum;
            // otherwise they are returned as built.
            return isInner
                ? wrapWithChecksum(data)
                : data;
        } catch (IOException e)
        {
            // An IOException from the signature stage, including one from wrapWithChecksum, gets
            // the same message as the first stage.
            throw new StreamException(IMessagesList.INSTANCE.serialize_license_exception(), e);
        }
    }

    /**
     * Runs the same first stage as serializeLicensePermit, with its own charset (call site 14) and
     * header call (call site 15). It writes no box fields and no signature. Failures become
     * StreamException with the serialize_request_exception text. request, its customer and its
     * computer are dereferenced without checks.
     */
    public final byte[] serializeLicenseRequest(LicenseRequest request, boolean withRandom, boolean withTime,
        boolean isInner) throws StreamException
    {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            // This charset comes from call site 14, independent of the one the permit path uses.
            final IListOutStream stream = new TextListOutStream(
                new OutputStreamWriter(buffer, requestCharset(KeyExtractor$Aes256cbcEncrypt.D(""))));
            Throwable primary = null;
            try
            {
                try
                {
                    // Call site 15 gets buffer and EMPTY ahead of the request fields.
                    writeRequestHeader(buffer, EMPTY);
                    serializeRequest(request, withRandom, withTime, stream);
                } catch (Throwable e)
                {
                    // Recorded so that a close failure can be suppressed rather than hide this
                    // one.
                    primary = e;
                    throw e;
                }
            } catch (Throwable e)
            {
                // A close failure after a body failure is attached to primary through call site
                // 16.
                if (primary != null)
                {
                    try
                    {
                        stream.close();
                    } catch (Throwable closeError)
                    {
                        addSuppressedRequest(primary, closeError);
                    }
                } else
                {
                    stream.close();
                }
                throw e;
            }
            // Closed before call site 17 reads buffer, so the read sees every field written.
            stream.close();
        } catch (IOException e)
        {
            throw new StreamException(IMessagesList.INSTANCE.serialize_request_exception(), e);
        }

        try
        {
            // Call site 17 turns buffer into the returned bytes.
            final byte[] data = (byte[]) toRequestBytes(buffer);
            if (LOG.isDebugEnabled())
            {
                // The hex text comes from call site 18 and is built only when debug logging is on.
                LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), hexString(data));
            }
            // isInner adds the same length-and-checksum wrapping as for permits.
            return isInner
                ? wrapWithChecksum(data)
                : data;
        } catch (IOException | ListStreamException e)
        {
            // Failures while extracting or wrapping use the request message too.
            throw new StreamException(IMessagesList.INSTANCE.serialize_request_exception(), e);
        }
    }

    /**
     * Writes every request field in a fixed order, and each null string becomes an empty string so
     * positions never move. The order is: optional time, optional filler, pin, previous pin,
     * serial, optional filler, the fourteen customer fields, then the computer section. With
     * withTime and withRandom both false the pin is item 0; with both true it is item 2.
     */
    private void serializeRequest(LicenseRequest request, boolean withRandom, boolean withTime,
        IListOutStream stream)
    {
        // When requested, random filler values are interleaved with the fields
        Random random = null;
        // Seeded once per call from call site 19. The same Random is passed to serializeComputer,
        // so all filler values come from one sequence.
        if (withRandom)
        {
            random = new Random(randomSeed());
        }
        // withTime adds one leading item, so a reader must know the flag to find the pin.
        if (withTime)
        {
            // Three linked calls run in a row. Call site 22 takes dateFormat and the time and
            // returns a String, call site 21 turns that into a Long, and call site 20 turns the
            // Long into the long that is written.
            stream.put(toMillisFromLong(parseDate(formatRequestTime(dateFormat, request.getTime()))));
        }
        if (random != null)
        {
            // Filler from call site 23 with bound 10000. It sits right after the time, or first in
            // the list when withTime is false.
            stream.put(randomAfterTime(random, 10000));
        }
        // Pin, previous pin and serial follow, each as an empty string when null.
        stream.put(request.getPin() != null ? request.getPin() : "");
        stream.put(request.getPreviousPin() != null ? request.getPreviousPin() : "");
        stream.put(request.getSerial() != null ? request.getSerial() : "");
        if (random != null)
        {
            // The second filler, from call site 24, separates the serial from the customer fields.
            stream.put(randomAfterSerial(random, 10000));
        }
        // The customer itself must be non-null; only its fields may be null.
        final CustomerInfo info = request.getCustomer();
        stream.put(info.getFirstName() != null ? info.getFirstName() : "");
        stream.put(info.getMiddleName() != null ? info.getMiddleName() : "");
        stream.put(info.getLastName() != null ? info.getLastName() : "");
        stream.put(info.getEmail() != null ? info.getEmail() : "");
        stream.put(info.getEnterprise() != null ? info.getEnterprise() : "");
        stream.put(info.getCountry() != null ? info.getCountry() : "");
        stream.put(info.getZipCode() != null ? info.getZipCode() : "");
        stream.put(info.getState() != null ? info.getState() : "");
        stream.put(info.getArea() != null ? info.getArea() : "");
        stream.put(info.getTown() != null ? info.getTown() : "");
        stream.put(info.getStreet() != null ? info.getStreet() : "");
        stream.put(info.getHouse() != null ? info.getHouse() : "");
        stream.put(info.getBuilding() != null ? info.getBuilding() : "");
        stream.put(info.getRoom() != null ? info.getRoom() : "");
        // random stays null when withRandom is false, which also turns off every filler in the
        // computer section.
        serializeComputer(request.getComputer(), random, stream);
    }

    /**
     * Writes the resource count, then each resource's name and value. With filler on, one extra
     * item follows the count and each name and each value. For 2 resources that is 1 + 1 + 2 × 4 =
     * 10 items, against 1 + 2 × 2 = 5 without filler. getResources() is called twice, so the count
     * matches the entries only if both calls return the same contents.
     */
    private static void serializeComputer(ComputerInfo info, Random random, IListOutStream stream)
    {
        // The count tells a reader how many name/value pairs follow.
        stream.put(info.getResources().size());
        if (random != null)
        {
            // Filler after the count comes from call site 25; filler after names and values comes
            // from call sites 26 and 27.
            stream.put(randomResourceCount(random, 10000));
        }
        for (CompResource resource : info.getResources())
        {
            // A null name or value is written as an empty string, keeping the pair at two items.
            stream.put(resource.getName() != null ? resource.getName() : "");
            if (random != null)
            {
                stream.put(randomResourceName(random, 10000));
            }
            stream.put(resource.getValue() != null ? resource.getValue() : "");
            if (random != null)
            {
                stream.put(randomResourceValue(random, 10000));
            }
        }
    }

    /**
     * Builds the wrapped form in a fresh stream. Call site 28 writes request.length as a long and
     * call site 29 writes the bytes. Call site 32 then reads the stream so far, call site 31
     * computes a checksum over it, and call site 30 appends that checksum. Call site 33 reads the
     * final bytes. For a 100-byte request, the prefix is written from the value 100 and the
     * checksum covers prefix plus those 100 bytes.
     */
    private static byte[] wrapWithChecksum(byte[] request) throws IOException
    {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Throwable primary = null;
        byte[] result;
        try
        {
            try
            {
                writeLengthPrefix(request.length, stream);
                writeContent(stream, request);
                // The checksum must be taken after the prefix and content are written and before
                // it is appended; otherwise it would cover different bytes.
                long checkSum = computeChecksum((byte[]) toPayloadBytes(stream));
                writeChecksum(checkSum, stream);
                result = (byte[]) toResultBytes(stream);
            } catch (Throwable e)
            {
                primary = e;
                throw e;
            }
        } catch (Throwable e)
        {
            if (primary != null)
            {
                try
                {
                    // On failure the stream is closed through call site 34, and a close error is
                    // attached to primary through call site 35.
                    closeSilently(stream);
                } catch (Throwable closeError)
                {
                    addSuppressedPayload(primary, closeError);
                }
            } else
            {
                closeStream(stream);
            }
            throw e;
        }
        // Closed through call site 37 only after result has been taken.
        closeResult(stream);
        return result;
    }

    // Resolves a call site from an encrypted descriptor naming the target class, method and type
    private static Object bootstrap(Object lookup, Object key, Object type, Object descriptor)
    {
        // attempt becomes 2 at the start of the try, so the body runs once. Any Exception
        // continues to the loop test, which then fails, and BootstrapMethodError is thrown; only
        // success returns.
        int attempt = 0;

        while (attempt == 0)
        {
            MethodHandle handle;
            try
            {
                attempt = 2;
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                int[] keyWords = new int[4];
                int keyAttempt = 0;

                char[] keyChars;
                // key may be a char[] or a String. The cast is tried first; if it throws, the loop
                // comes round with keyAttempt non-zero and uses toCharArray instead.
                while (true)
                {
                    if (keyAttempt != 0)
                    {
                        keyChars = ((String) key).toCharArray();
                        break;
                    }

                    try
                    {
                        keyAttempt = 2;
                        keyChars = (char[]) key;
                    } catch (Exception e)
                    {
                        continue;
                    }

                    break;
                }

                // The first eight key chars form four 32-bit words, with the odd-index char in the
                // high half. For chars 0x0041 and 0x0001 at indexes 0 and 1, keyWords[0] is
                // 0x00010041. A key shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                int dataAttempt = 0;

                char[] chars;
                // descriptor follows the same char[]-then-String rule. A char[] is decoded in
                // place, so the caller's array changes; a String gives a fresh copy.
                while (true)
                {
                    if (dataAttempt != 0)
                    {
                        chars = ((String) descriptor).toCharArray();
                        break;
                    }

                    try
                    {
                        dataAttempt += 2;
                        chars = (char[]) descriptor;
                    } catch (Exception e)
                    {
                        continue;
                    }

                    break;
                }

                // Each char is XORed with 16 bits taken from one of four running int states.
                int length = chars.length;

                for (int index = 0; index < length; ++index)
                {
                    // At the start of every 8-char block the four states are stirred for 48 rounds
                    // with the key words. The states carry over from block to block, so each
                    // block's values depend on all earlier blocks as well as on the key.
                    if (index % 8 == 0)
                        for (int round = 0; round <= 47; ++round)
                        {
                            second += first + (first << 6 ^ first >> 8) + (keyWords[round % 4] + round);
                            first += second + (second << 6 ^ second >> 8) + (keyWords[round % 4] + round);
                            fourth += third + (third << 6 ^ third >> 8) + (keyWords[round % 4] + round);
                            third += fourth + (fourth << 6 ^ fourth >> 8) + (keyWords[round % 4] + round);
                        }

                    // Indexes 0 and 4 use bits 16–31 of first, 1 and 5 the low 16 bits of second
                    // (the char cast keeps only those), 2 and 6 bits 16–31 of third, and 3 and 7
                    // the low 16 bits of fourth.
                    switch (index % 8)
                    {
                    case 0:
                        chars[index] = (char) ((first >> 16) ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (second ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) ((third >> 16) ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (fourth ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) ((first >> 16) ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (second ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) ((third >> 16) ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (fourth ^ chars[index]);
                        break;
                    default:
                        break;
                    }
                }

                // In the decoded layout, chars[1] is the class name length and the name starts at
                // index 2. The char after the name holds the method name length, the method name
                // follows it, and the rest is a method descriptor string. With chars[1] = 5 and
                // chars[7] = 4, the class name is chars 2–6, the method name chars 8–11, and the
                // descriptor runs from 12 to the end.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // chars[0] picks the lookup kind: 184 selects findStatic, and any other value
                // selects findVirtual on the same name and descriptor.
                switch (chars[0])
                {
                case 184:
                    found = ((MethodHandles.Lookup) lookup).findStatic(owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            Serializer.class.getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup).findVirtual(owner,
                        new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(
                            new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                            Serializer.class.getClassLoader()));
                    break;
                }

                // asType adapts the handle to the requested type, so the site's target type equals
                // type, which Linkage.site checks. If the adaptation fails, its exception ends in
                // BootstrapMethodError.
                handle = found.asType((MethodType) type);
            } catch (Exception e)
            {
                continue;
            }

            // A ConstantCallSite's target cannot change after linking, so the cached site always
            // calls the same method.
            return new ConstantCallSite(handle);
        }

        throw new BootstrapMethodError();
    }

    /**
     * Shows the pattern every linked helper below follows. It reads its cell, and if that is empty
     * it links through bootstrapHandle and Linkage.site and stores the site or the LinkageError.
     * It then calls the target with invokeExact. The static argument and result types here must
     * equal the site type (Object)Charset exactly, or invokeExact throws. This helper owns cell 0.
     */
    private static Charset permitCharset(Object value)
    {
        // Threads racing here may each link, but keep stores only the first result, and all of
        // them use that one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try
            {
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""),
                    null);
            } catch (LinkageError error)
            {
                // A failed link is cached, so every later call rethrows the same error without
                // linking again.
                linked = Linkage.keep(0, null, error);
            }

        try
        {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            // pass rethrows thrown unchanged, checked or not. It never returns; the throw keyword
            // is there only to satisfy the compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds this class's static bootstrap method with type bootstrapType and caches the handle in
     * cell 1. A ReflectiveOperationException is converted by failure into a LinkageError, which is
     * cached and thrown from get() on this and every later call.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try
            {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(Serializer.class, "", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }

        return (MethodHandle) linked.get();
    }

    /**
     * (Object, Object, Object, Object)Object, matching bootstrap's declared signature exactly, as
     * findStatic requires.
     */
    private static MethodType bootstrapType()
    {
        Class[] parameters = new Class[4];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = Object.class;
        parameters[3] = Object.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (Object)Charset, used by cells 0 and 14; Linkage.site compares the linked target's type with
     * it.
     */
    private static MethodType charsetType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Charset.class, parameters);
    }

    /**
     * Cell 2, type (Object, byte[])void; the target is the permit buffer.
     */
    private static void writeHeader(Object target, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try
            {
                linked = Linkage.keep(2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, byte[])void, shared by cells 2, 8, 10, 11, 15 and 29.
     */
    private static MethodType writeBytesType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = byte[].class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3, (Object)long. The primitive result is why invokeExact is cast to long rather than
     * Long.
     */
    private static long toMillis(Object value)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try
            {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObjectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }

        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object)long, shared by cells 3 and 20.
     */
    private static MethodType longFromObjectType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Long.TYPE, parameters);
    }

    /**
     * Cell 4. Both arguments are declared Object so that the call matches (Object, Object)String
     * exactly.
     */
    private static String formatReleaseDate(Object format, Object date)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try
            {
                linked = Linkage.keep(4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromTwoType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(format, date);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, Object)String, used by cells 4 and 22.
     */
    private static MethodType stringFromTwoType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 5, (Object, Object)void; called only while a body failure is already propagating.
     */
    private static void addSuppressedPermit(Object primary, Object suppressed)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try
            {
                linked = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromTwoType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(primary, suppressed);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, Object)void, used by cells 5, 16 and 35.
     */
    private static MethodType voidFromTwoType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 6, (Object)Object; the caller casts the result to byte[].
     */
    private static Object toBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try
            {
                linked = Linkage.keep(6,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object)Object, used by cells 6, 9, 12, 13, 17, 32 and 33.
     */
    private static MethodType objectType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 7, (Object, byte[])String; the codec is passed as Object.
     */
    private static String encodeBase64(Object codec, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
            try
            {
                linked = Linkage.keep(7,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(7, null, error);
            }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(codec, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, byte[])String, used only by cell 7.
     */
    private static MethodType stringFromObjectBytesType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = byte[].class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 8; appends the prefix bytes to the permit buffer.
     */
    private static void writePrefix(Object target, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try
            {
                linked = Linkage.keep(8,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(8, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; the argument is a new String built from a KeyAesException$Base64Codec.X result.
     */
    private static Object getPrefixBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
            try
            {
                linked = Linkage.keep(9,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(9, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; appends the encoded signature bytes.
     */
    private static void writeSignature(Object target, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
            try
            {
                linked = Linkage.keep(10,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(10, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; appends the suffix bytes after the signature.
     */
    private static void writeSuffix(Object target, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
            try
            {
                linked = Linkage.keep(11,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(11, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; same type and shape as cell 9, for the suffix.
     */
    private static Object getSuffixBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
            try
            {
                linked = Linkage.keep(12,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(12, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; receives the whole buffer and returns the final permit bytes.
     */
    private static Object toPermitBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
            try
            {
                linked = Linkage.keep(13,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(13, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14, (Object)Charset, for the request path.
     */
    private static Charset requestCharset(Object value)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
            try
            {
                linked = Linkage.keep(14,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(14, null, error);
            }

        try
        {
            return (Charset) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; called with the request buffer and EMPTY before any field.
     */
    private static void writeRequestHeader(Object target, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
            try
            {
                linked = Linkage.keep(15,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(15, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; attaches a close error to a body failure on the request path.
     */
    private static void addSuppressedRequest(Object primary, Object suppressed)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
            try
            {
                linked = Linkage.keep(16,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromTwoType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(16, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(primary, suppressed);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; turns the request buffer into bytes.
     */
    private static Object toRequestBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
            try
            {
                linked = Linkage.keep(17,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(17, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18, (byte[])String; used only for debug output.
     */
    private static String hexString(byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
            try
            {
                linked = Linkage.keep(18,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(18, null, error);
            }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (byte[])String, used only by cell 18.
     */
    private static MethodType stringFromBytesType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = byte[].class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 19, no arguments; the result seeds the filler Random.
     */
    private static long randomSeed()
    {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null)
            try
            {
                linked = Linkage.keep(19,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(19, null, error);
            }

        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * ()long, used only by cell 19.
     */
    private static MethodType longType()
    {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Long.TYPE, parameters);
    }

    /**
     * Cell 20; receives the Long from parseDate as an Object.
     */
    private static long toMillisFromLong(Object value)
    {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null)
            try
            {
                linked = Linkage.keep(20,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromObjectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(20, null, error);
            }

        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21, (Object)Long; the result is boxed, matching longBoxType.
     */
    private static Long parseDate(Object value)
    {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null)
            try
            {
                linked = Linkage.keep(21,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longBoxType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(21, null, error);
            }

        try
        {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object)Long, used only by cell 21.
     */
    private static MethodType longBoxType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Long.class, parameters);
    }

    /**
     * Cell 22; takes dateFormat and the request time, both as Object.
     */
    private static String formatRequestTime(Object format, Object time)
    {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null)
            try
            {
                linked = Linkage.keep(22,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromTwoType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(22, null, error);
            }

        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(format, time);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23, (Object, int)int; the Random goes in as Object and the bound as int.
     */
    private static int randomAfterTime(Object random, int bound)
    {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null)
            try
            {
                linked = Linkage.keep(23,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(23, null, error);
            }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(random, bound);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object, int)int, shared by cells 23 to 27.
     */
    private static MethodType intType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 24; filler after the serial.
     */
    private static int randomAfterSerial(Object random, int bound)
    {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null)
            try
            {
                linked = Linkage.keep(24,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(24, null, error);
            }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(random, bound);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25; filler after the resource count.
     */
    private static int randomResourceCount(Object random, int bound)
    {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null)
            try
            {
                linked = Linkage.keep(25,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(25, null, error);
            }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(random, bound);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26; filler after each resource name.
     */
    private static int randomResourceName(Object random, int bound)
    {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null)
            try
            {
                linked = Linkage.keep(26,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(26, null, error);
            }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(random, bound);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27; filler after each resource value.
     */
    private static int randomResourceValue(Object random, int bound)
    {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null)
            try
            {
                linked = Linkage.keep(27,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(27, null, error);
            }

        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(random, bound);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28, (long, Object)ByteArrayOutputStream; the caller's int length is widened to long
     * before the call.
     */
    private static ByteArrayOutputStream writeLengthPrefix(long value, Object target)
    {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null)
            try
            {
                linked = Linkage.keep(28,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamFromLongType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(28, null, error);
            }

        try
        {
            return (ByteArrayOutputStream) ((CallSite) linked.get()).getTarget().invokeExact(value, target);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (long, Object)ByteArrayOutputStream with the long first, used by cells 28 and 30.
     */
    private static MethodType streamFromLongType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Long.TYPE;
        parameters[1] = Object.class;
        return MethodType.methodType(ByteArrayOutputStream.class, parameters);
    }

    /**
     * Cell 29; writes the wrapped bytes after the length prefix.
     */
    private static void writeContent(Object target, byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null)
            try
            {
                linked = Linkage.keep(29,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(29, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target, bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30; appends the checksum after the content.
     */
    private static ByteArrayOutputStream writeChecksum(long value, Object target)
    {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null)
            try
            {
                linked = Linkage.keep(30,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", streamFromLongType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(30, null, error);
            }

        try
        {
            return (ByteArrayOutputStream) ((CallSite) linked.get()).getTarget().invokeExact(value, target);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31, (byte[])long; gets the bytes written so far, prefix included.
     */
    private static long computeChecksum(byte[] bytes)
    {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null)
            try
            {
                linked = Linkage.keep(31,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longFromBytesType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(31, null, error);
            }

        try
        {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(bytes);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (byte[])long, used only by cell 31.
     */
    private static MethodType longFromBytesType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = byte[].class;
        return MethodType.methodType(Long.TYPE, parameters);
    }

    /**
     * Cell 32; reads the stream before the checksum is appended.
     */
    private static Object toPayloadBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null)
            try
            {
                linked = Linkage.keep(32,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(32, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33; reads the finished stream, checksum included.
     */
    private static Object toResultBytes(Object value)
    {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null)
            try
            {
                linked = Linkage.keep(33,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(33, null, error);
            }

        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34, (Object)void; used on the failure path of wrapWithChecksum.
     */
    private static void closeSilently(Object target)
    {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null)
            try
            {
                linked = Linkage.keep(34,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(34, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (Object)void, used by cells 34, 36 and 37.
     */
    private static MethodType voidFromObjectType()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 35; attaches a close error to the failure from wrapWithChecksum.
     */
    private static void addSuppressedPayload(Object primary, Object suppressed)
    {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null)
            try
            {
                linked = Linkage.keep(35,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromTwoType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(35, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(primary, suppressed);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36, (Object)void.
     */
    private static void closeStream(Object target)
    {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null)
            try
            {
                linked = Linkage.keep(36,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(36, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 37; closes the stream after the result has been read.
     */
    private static void closeResult(Object target)
    {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null)
            try
            {
                linked = Linkage.keep(37,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidFromObjectType(), ""),
                    null);
            } catch (LinkageError error)
            {
                linked = Linkage.keep(37, null, error);
            }

        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site
    private static final class Linkage
    {

        /**
         * 38 cells, indexes 0 to 37, each owned by one helper, and a null cell means not linked
         * yet. A new helper needs an unused index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(38);
        /**
         * The linked CallSite, or for cell 1 the bootstrap MethodHandle; null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, so the first result stored wins. That result is
         * returned to every caller, even one whose own attempt produced something else.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached LinkageError on every call, so a failed link fails each use the same
         * way.
         */
        Object get()
        {
            if (this.error != null)
                throw this.error;
            else
                return this.value;
        }

        /**
         * Calls the bootstrap with the arguments as given (lookup, key, type, descriptor here). It
         * then checks that the result is a CallSite whose target type equals arguments[2]. Errors
         * pass through unchanged. Any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, which the
         * helpers catch as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            Object made;
            try
            {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
            } catch (Error error)
            {
                throw error;
            } catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error)
            {
                throw error;
            } catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            else
            {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException)
                    error = new IllegalAccessError(thrown.getMessage());

                if (thrown instanceof NoSuchMethodException)
                    error = new NoSuchMethodError(thrown.getMessage());

                if (thrown instanceof NoSuchFieldException)
                    error = new NoSuchFieldError(thrown.getMessage());

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Rethrows thrown unchecked through a generic cast. The RuntimeException return type lets
         * callers write throw Linkage.pass(e), but the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
