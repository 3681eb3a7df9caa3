/*
 * Two-way byte transform for license data, plus the names of the key-spec and cipher algorithms
 * used.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;

/**
 * Шифратор данных лицензии.
 */
public interface ICryptEncoder
{
    byte[] decode(byte[] in) throws CryptException;

    byte[] encode(byte[] in) throws CryptException;

    String getAlgorithmKeySpec();

    String getAlgorithmCipher();
}
