package com._1c.license.activator.internal.crypt;

/**
 * Кодек base64; его методы вызываются только через скрытые точки вызова.
 */
public final class Base64Codec
{
}
