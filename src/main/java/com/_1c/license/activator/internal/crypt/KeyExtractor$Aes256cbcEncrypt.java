package com._1c.license.activator.internal.crypt;

/**
 * Holder of hidden strings: hands back the string it is given.
 */
final class KeyExtractor$Aes256cbcEncrypt
{
    static String D(String text)
    {
        return text;
    }
}
