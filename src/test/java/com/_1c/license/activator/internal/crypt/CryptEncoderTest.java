/*
 * Tests that the AES decoder refuses a 12288-byte input with the short-buffer message and that the
 * RSA encoder refuses to encode.
 */
package com._1c.license.activator.internal.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com._1c.license.activator.crypt.CryptException;

import org.junit.Test;

public class CryptEncoderTest
{
    @Test
    public void aesDecodeRefusesDataThatFillsTheBuffer()
    {
        CryptException e = assertThrows(CryptException.class, () -> new Aes256cbcEncrypt().decode(new byte[12288]));
        // The expected text comes from Messages rather than being written out, so the assertion
        // follows any change to the default string.
        assertEquals(Messages.IMessagesList.INSTANCE.short_buff(), e.getMessage());
    }

    @Test
    public void rsaEncodeIsNotSupported()
    {
        // An empty string is enough to construct the encoder for this call, since only the refusal
        // to encode is checked.
        CryptException e = assertThrows(CryptException.class, () -> new RsaEncrypt("").encode(new byte[] { 1 }));
        assertEquals(Messages.IMessagesList.INSTANCE.internal_not_support(), e.getMessage());
    }
}
