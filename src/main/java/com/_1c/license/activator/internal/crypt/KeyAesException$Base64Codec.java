package com._1c.license.activator.internal.crypt;

/**
 * Holder of hidden strings: hands back the string it is given.
 */
final class KeyAesException$Base64Codec
{
    static String X(String text)
    {
        return text;
    }
}
