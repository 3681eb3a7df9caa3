package com._1c.license.activator.crypt;

/**
 * Holder of hidden strings: hands back the string it is given.
 */
final class Converter$EncryptChecker
{
    static String u(String text)
    {
        return text;
    }
}
