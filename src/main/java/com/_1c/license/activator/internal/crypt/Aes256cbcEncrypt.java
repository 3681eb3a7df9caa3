/*
 * Encrypts and decrypts byte arrays with a block cipher. The key and IV come either from built-in
 * hex strings or from a key instruction string given to the constructor. encode and decode build a
 * fresh cipher through createCipher on every call. Each sends whole blocks through one linked call
 * and the final block through another, and adds or strips a trailing pad-count byte itself. Every
 * cipher step runs through a private helper that links a call site once through the bootstrap hR,
 * caches it in a static slot of Linkage.cells and calls it with invokeExact, so all instances and
 * threads share the linked targets.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;
import com.google.common.io.BaseEncoding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only the key string; no cipher state is kept between calls, because each encode or decode
 * builds its own cipher.
 */
final public class Aes256cbcEncrypt implements ICryptEncoder
{
    /**
     * Read by createCipher on every encode and decode, and never changed after construction.
     */
    private final String key;

    /**
     * @param key строка с инструкциями ключа; при null используются встроенные ключ и вектор
     */
    public Aes256cbcEncrypt(final String key)
    {
        this.key = key;
    }

    /**
     * Same as passing null: createCipher takes the built-in key and IV branch.
     */
    public Aes256cbcEncrypt()
    {
        this.key = null;
    }

    @Override
    public final byte[] decode(byte[] in) throws CryptException
    {
        try
        {
            // The input cap matches the fixed 12288-byte output buffer below; at or above it the
            // call fails with the short-buffer message before any cipher is built.
            if (in.length >= 12288)
            {
                throw new CryptException(Messages.IMessagesList.INSTANCE.short_buff());
            }

            // A new cipher is built and initialised for each call, so no mode or IV state carries
            // over from an earlier call.
            final Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);

            byte [] out = new byte[12288];
            // The block size bounds the final chunk and must not exceed 32, the size of last_stub,
            // or the tail handling below runs past that array.
            int block_sz = getBlockSize(cipher);
            // All bytes except the last block_sz go through the update target, and pos is the
            // count it reports as written to out; the tail read below starts at pos in the input,
            // so this relies on pos equalling in.length - block_sz.
            int pos = update(cipher, in, 0, in.length - block_sz, out, 0 );
            byte [] last_stub = new byte[32];
            // The last block is decrypted into last_stub; the returned count is not used, and the
            // tail is always taken as block_sz bytes.
            doFinal(cipher, in, pos, block_sz, last_stub, 0);
            // последний байт хвоста хранит длину дополнения
            int len = last_stub[block_sz - 1] & 0xff;
            // Pad counts above the block size are rejected; the & 0xff mask keeps len in 0..255.
            if (len > block_sz || len < 0)
            {
                throw new CryptException(Messages.IMessagesList.INSTANCE.cant_encode_tail_is_not_correct());
            }
            // Example: 48 input bytes with block_sz 16, pos 32 and a pad byte of 5 give 32 + 16 -
            // 5 = 43 output bytes.
            byte [] out2 = new byte[pos + block_sz - len];
            // Copies the bulk output; anything in out beyond pos is dropped.
            for (int ii = 0; ii < pos; ii++)
            {
                out2[ii] = out[ii];
            }
            //тут копируем остаток из собранных кусков.
            for (int ii = 0; ii < block_sz - len; ii++)
            {
                out2[ii + pos] = last_stub[ii];
            }

            return out2;
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e)
        {
            // Setup failures from createCipher are reported with the cant_decode message, with the
            // original exception kept as the cause; that includes checked exceptions that
            // Linkage.pass rethrows unwrapped.
            throw new CryptException(Messages.IMessagesList.INSTANCE.cant_decode(), e);
        }
        catch (ShortBufferException e)
        {
            // A ShortBufferException from the linked update or final call maps to the same message
            // as the size check above.
            throw new CryptException(Messages.IMessagesList.INSTANCE.short_buff(), e);
        }
    }

    @Override
    public final byte[] encode(byte[] in) throws CryptException
    {
        try
        {

            // Fresh cipher per call, as in decode, but in encrypt mode.
            Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);

            final int len = in.length;
            // The block size comes from its own linked slot (cell 4), separate from the one decode
            // uses.
            int block_sz = getEncodeBlockSize(cipher);
            // Splits the input into whole blocks and a remainder: for 37 bytes and block_sz 16,
            // len_block is 2, in2 holds 32 bytes and len_block2 becomes 5.
            int len_block = len / block_sz;
            byte[] in2 = new byte[len_block * block_sz];
            byte[] out = new byte[12288];
            for (int ii = 0; ii < len_block * block_sz; ii++)
            {
                in2[ii] = in[ii];
            }
            // Whole blocks go through the linked update target, and pos is the byte count it
            // wrote; out has room for 12288 bytes only.
            int pos = updateBlocks(cipher, in2, 0, in2.length, out, 0);
            int len_block2 = len - len_block * block_sz;

            // The final block starts zero-filled: the tail bytes go first and the gap before the
            // count byte stays zero.
            byte[] last_stub = new byte[32];
            for (int ii = 0; ii < len_block2; ii++)
            {
                last_stub[ii] = in[ii + len_block * block_sz];
            }

            //переписываем последней длиной.
            last_stub[block_sz - 1] = (byte) (block_sz - len_block2);
            // The pad count lies in 1..block_sz because len_block2 is below block_sz. In the
            // example it is 16 - 5 = 11, and an input that is a whole number of blocks gets an
            // extra block holding only the count 16. decode reads this byte back to cut the
            // padding.
            byte [] out_doit = new byte[32];
            // The padded block goes through a separate linked slot, and pos2 is the length it
            // reports.
            int pos2 = doFinalTail(cipher, last_stub, 0, block_sz, out_doit, 0);
            // The result has exactly pos + pos2 bytes; the unused parts of out and out_doit are
            // dropped.
            byte [] res = new byte[pos + pos2];
            for (int ii = 0; ii < pos; ii++)
            {
                res[ii] = out[ii];
            }
            //тут копируем остаток из собранных кусков.
            for (int ii = 0; ii < pos2; ii++)
            {
                res[ii + pos] = out_doit[ii];
            }

            return res;
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            // Algorithm lookup failures and key or IV rejections both map to cant_encode, with the
            // original exception kept as the cause.
            throw new CryptException(Messages.IMessagesList.INSTANCE.cant_encode(), e);
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e)
        {
            throw new CryptException(Messages.IMessagesList.INSTANCE.cant_encode(), e);
        }
        catch (ShortBufferException e)
        {
            // A ShortBufferException, including one from the 12288-byte output limit, maps to the
            // short-buffer message.
            throw new CryptException(Messages.IMessagesList.INSTANCE.short_buff(), e);
        }

    }

    @Override
    public final String getAlgorithmKeySpec()
    {
        return KeyExtractor$Aes256cbcEncrypt.D("");
    }

    @Override
    public final String getAlgorithmCipher()
    {
        return KeyAesException$Base64Codec.X("");
    }

    /**
     * Returns a cipher already initialised for enc_flag, which is the decrypt or encrypt mode
     * passed by decode and encode.
     */
    private static Cipher createCipher(String key_data, int enc_flag)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, CryptException
    {
        final byte[] key;
        final byte[] iv;

        final BaseEncoding base16 = BaseEncoding.base16();

        // On the built-in branch the key and IV are base16-decoded from strings, which must be
        // valid uppercase hex; otherwise Guava throws IllegalArgumentException, which the callers
        // do not catch.
        if(key_data == null)
        {
            key = base16.decode(KeyAesException$Base64Codec.X(""));
            iv = base16.decode(KeyAesException$Base64Codec.X(""));
        }
        else
        {
            // The key string is parsed once, and that one parse result feeds all four lookups
            // below.
            Instructs instructs = parseInstructs(key_data);

            // scramble runs before the key and IV bytes are read, so those reads see whatever it
            // has done to the two arrays taken from the parse result.
            scramble((byte[]) getKeyPart(instructs), (byte[]) getIvPart(instructs));

            // The key bytes go through hex and back: encoded to uppercase hex, passed through
            // transformKeyHex, then decoded, so the transform must return valid hex.
            String key2 = new String(base16.encode((byte[]) getKeyBytes(instructs)));
            key = base16.decode(transformKeyHex(key2));
            // The IV takes the same hex round trip through its own transform.
            String iv2 = new String(base16.encode((byte[]) getIvBytes(instructs)));
            iv = base16.decode(transformIvHex(iv2));
        }

        // The cipher must accept the key and IV lengths; otherwise initialisation fails with
        // InvalidKeyException or InvalidAlgorithmParameterException, which the callers map to
        // their messages.
        final SecretKeySpec key_spec = new SecretKeySpec(key, KeyAesException$Base64Codec.X(""));
        Cipher cipher = getCipher(KeyAesException$Base64Codec.X(""));
        // The IV is always supplied explicitly in both modes, so encode and decode use the same
        // one.
        initCipher(cipher, enc_flag, key_spec, new IvParameterSpec(iv));

        return cipher;
    }

    /**
     * Every helper down to getCipher follows the same pattern. It reads its cell and, on first
     * use, links through Linkage.site with hR and this class's lookup, then caches the success or
     * the LinkageError with Linkage.keep and calls the target with invokeExact. Parameters are
     * typed Object so the static call shape matches the site's MethodType, here (Object)int,
     * exactly as invokeExact requires.
     */
    private static int getBlockSize(Object cipher)
    {
        // Cells 0 and 2 to 16 each belong to one helper, and cell 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", blockSizeType(), ""), null);
            }
            catch (LinkageError error)
            {
                // A link failure is cached too, so later calls rethrow the same error without
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            // The (int) cast sets the return type that invokeExact matches against; changing or
            // removing it gives WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher);
        }
        catch (Throwable thrown)
        {
            // Linkage.pass rethrows the target's exception as it is, checked or not, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cells 2, 3, 5 and 6 share the (Object, byte[], int, int, byte[], int)int shape from
     * cipherBytesType and differ only in their slot.
     */
    private static int update(Object cipher, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherBytesType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * decode uses this one for the final block and ignores its returned count.
     */
    private static int doFinal(Object cipher, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherBytesType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same call shape as getBlockSize but a separate slot; encode uses this one.
     */
    private static int getEncodeBlockSize(Object cipher)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", blockSizeType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * encode uses this one for the whole-block part, while decode uses update.
     */
    private static int updateBlocks(Object cipher, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherBytesType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * encode uses this one for the final, padded block.
     */
    private static int doFinalTail(Object cipher, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherBytesType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(cipher, input, inputOffset, inputLen, output, outputOffset);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The call shape is (byte[], byte[])void from scrambleType, so nothing comes back; any
     * exception from the target passes through unwrapped.
     */
    private static void scramble(byte[] first, byte[] second)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", scrambleType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(7, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object)Object. createCipher casts the result to byte[], so a result of another type
     * fails there with ClassCastException.
     */
    private static Object getKeyPart(Object instructs)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(8, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The only helper whose result type is Instructs, which matches parseType.
     */
    private static Instructs parseInstructs(Object key_data)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", parseType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(9, null, error);
            }
        }
        try
        {
            return (Instructs) ((CallSite) linked.get()).getTarget().invokeExact(key_data);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same shape as getKeyPart, but in cell 10; its result is the second array handed to scramble.
     */
    private static Object getIvPart(Object instructs)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(10, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object)String; createCipher passes it uppercase hex and decodes whatever comes back
     * as hex.
     */
    private static String transformKeyHex(Object hex)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(11, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hex);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Read after scramble has run; its result is hex-encoded for transformKeyHex.
     */
    private static Object getKeyBytes(Object instructs)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(12, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13 counterpart of transformKeyHex, used for the IV.
     */
    private static String transformIvHex(Object hex)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(13, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(hex);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Read after scramble has run; its result is hex-encoded for transformIvHex.
     */
    private static Object getIvBytes(Object instructs)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(14, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, int, Object, Object)void; mode is the enc_flag that createCipher passes
     * through unchanged.
     */
    private static void initCipher(Object cipher, int mode, Object key_spec, Object iv_spec)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(15, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key_spec, iv_spec);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the cipher that createCipher initialises next; the (Cipher) cast on the result fixes
     * the return type that invokeExact checks.
     */
    private static Cipher getCipher(Object transformation)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherType(), ""), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(16, null, error);
            }
        }
        try
        {
            return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    // Бутстрап точек вызова: расшифровывает описание целевого метода и находит его через lookup.
    private static Object hR(Object caller, Object name, Object type, Object data)
    {
        // The body runs at most once: tried is set on entry, so any exception goes through
        // continue to the loop test and out to BootstrapMethodError.
        boolean tried = false;
        while (!tried)
        {
            MethodHandle handle;
            try
            {
                tried = true;
                // The four state words start at zero for every link, so the same name and data
                // always give the same result.
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                final int[] seed = new int[4];
                boolean nameFallback = false;
                char[] nameChars;
                // name is accepted as char[] or String: the char[] cast is tried first, and a
                // ClassCastException falls back to toCharArray on the next pass.
                while (true)
                {
                    if (nameFallback)
                    {
                        nameChars = ((String) name).toCharArray();
                        break;
                    }
                    try
                    {
                        nameFallback = true;
                        nameChars = (char[]) name;
                    }
                    catch (Exception e)
                    {
                        continue;
                    }
                    break;
                }
                // The seed packs the first eight chars of name into four ints, two chars each,
                // with the higher-index char in the upper half. A name shorter than eight chars
                // throws an index exception, which ends in BootstrapMethodError.
                seed[0] = nameChars[1] << 16 | nameChars[0];
                seed[1] = nameChars[3] << 16 | nameChars[2];
                seed[2] = nameChars[5] << 16 | nameChars[4];
                seed[3] = nameChars[7] << 16 | nameChars[6];
                boolean dataFallback = false;
                char[] chars;
                // data is read the same way; when it is a char[], it is changed in place, because
                // chars is that same array.
                while (true)
                {
                    if (dataFallback)
                    {
                        chars = ((String) data).toCharArray();
                        break;
                    }
                    try
                    {
                        dataFallback = true;
                        chars = (char[]) data;
                    }
                    catch (Exception e)
                    {
                        continue;
                    }
                    break;
                }
                final int length = chars.length;
                // Every eight chars the state is stirred by 48 rounds, each mixing one pair of
                // words and adding seed[round % 4] + round. The next eight chars are then XORed
                // with the state.
                for (int pos = 0; pos < length; pos++)
                {
                    if (pos % 8 == 0)
                    {
                        for (int round = 0; round <= 47; round++)
                        {
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (seed[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (seed[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (seed[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Within a group of eight the state does not change, so positions 4 to 7 are
                    // XORed with the same four values as 0 to 3. Even positions use the upper 16
                    // bits of s0 or s2; odd positions use the low 16 bits of s1 or s3, through the
                    // char cast.
                    switch (pos % 8)
                    {
                        case 0:
                            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                            break;
                        case 1:
                            chars[pos] = (char) (s1 ^ chars[pos]);
                            break;
                        case 2:
                            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                            break;
                        case 3:
                            chars[pos] = (char) (s3 ^ chars[pos]);
                            break;
                        case 4:
                            chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                            break;
                        case 5:
                            chars[pos] = (char) (s1 ^ chars[pos]);
                            break;
                        case 6:
                            chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                            break;
                        case 7:
                            chars[pos] = (char) (s3 ^ chars[pos]);
                            break;
                        default:
                            break;
                    }
                }
                // The result is laid out as chars[0] a kind code, chars[1] the owner class name
                // length n, then that name, chars[n+2] the method name length m, then the name,
                // and the rest is a method descriptor.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                switch (chars[0])
                {
                    // 0xB8 — код операции invokestatic
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) caller)
                                .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Aes256cbcEncrypt.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) caller)
                                .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Aes256cbcEncrypt.class.getClassLoader()));
                        break;
                }
                // asType adapts the found method to the site type, for example a Cipher receiver
                // to the Object parameter the helpers use. A type that cannot be converted throws,
                // and the link ends in BootstrapMethodError.
                handle = target.asType((MethodType) type);
            }
            catch (Exception e)
            {
                continue;
            }
            // A ConstantCallSite fixes the target for good, so each slot resolves only once.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    // Кэш связанных точек вызова: хранит либо результат связывания, либо ошибку.
    private static final class Linkage
    {
        /**
         * One slot for each cell index 0..16; slots start null and are filled at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. A thread that loses the race gets the
         * winner's entry from get, so all callers use the same site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached LinkageError on every call instead of returning a value.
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
         * Calls the bootstrap with (lookup, name, type, data) and requires a CallSite whose target
         * type equals arguments[2], the requested type. Errors pass through, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with a Lookup as its first parameter and at least two parameters.
         * Its result goes through an identity handle for the class in arguments[2], which casts or
         * unboxes it to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as it is; IllegalAccess, NoSuchMethod and NoSuchField get their Error counterparts,
         * anything else becomes IncompatibleClassChangeError, and the cause is chained.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so any Throwable is rethrown without
         * being declared; the return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    /**
     * Site type (Object)int, used by the two block-size cells 0 and 4.
     */
    private static MethodType blockSizeType()
    {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodType cipherBytesType()
    {
        final Class<?>[] parameters = { Object.class, byte[].class, Integer.TYPE, Integer.TYPE, byte[].class, Integer.TYPE };
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodType scrambleType()
    {
        final Class<?>[] parameters = { byte[].class, byte[].class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Site type (Object)Object, used by cells 8, 10, 12 and 14.
     */
    private static MethodType objectType()
    {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType parseType()
    {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Instructs.class, parameters);
    }

    /**
     * Site type (Object)String, used by cells 11 and 13.
     */
    private static MethodType stringType()
    {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType initType()
    {
        final Class<?>[] parameters = { Object.class, Integer.TYPE, Object.class, Object.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodType cipherType()
    {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Cipher.class, parameters);
    }

    /**
     * The exact type that hR must have for the findStatic lookup in bootstrapHandle: four Object
     * parameters returning Object.
     */
    private static MethodType bootstrapType()
    {
        final Class<?>[] parameters = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 1 caches the handle to the bootstrap. A ReflectiveOperationException from the lookup is
     * turned into a LinkageError by Linkage.failure and cached, and the helper that asked caches
     * that error in its own slot as well.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Aes256cbcEncrypt.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
}
