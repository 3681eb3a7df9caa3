/*
 * English default texts for encoder errors. IMessagesList.INSTANCE is made once through
 * LocalizableFactory, and each of its methods takes no arguments and returns its text.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * Сообщения шифраторов
 */
final class Messages
{
    @Localizable
    interface IMessagesList
    {
        /**
         * Created when the interface is first initialized and then shared by every caller, the
         * tests included.
         */
        IMessagesList INSTANCE = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Short buffer.")
        String short_buff();

        @DefaultString("Cannot encode: the tail is not correct.")
        String cant_encode_tail_is_not_correct();

        @DefaultString("Cannot decode.")
        String cant_decode();

        @DefaultString("Cannot encode.")
        String cant_encode();

        @DefaultString("Internal: not supported.")
        String internal_not_support();
    }
}
