package com._1c.license.activator.internal.crypt;

/**
 * Инструкции ключа; его методы вызываются только через скрытые точки вызова.
 */
final class Instructs
{
}
