package com._1c.license.activator.internal.crypt;

/**
 * Пара позиция и размер; её методы вызываются только через скрытые точки вызова.
 */
final class PairPosSize
{
}
