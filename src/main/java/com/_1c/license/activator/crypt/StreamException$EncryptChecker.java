package com._1c.license.activator.crypt;

/**
 * Holder of hidden strings: hands back the string it is given.
 */
final class StreamException$EncryptChecker
{
    static String o(String text)
    {
        return text;
    }
}
