package com._1c.license.activator.internal.crypt;

/**
 * Holder of hidden strings: hands back the string it is given.
 */
final class KeyAesException$BinUint32Convertor
{
    static String A(String text)
    {
        return text;
    }
}
