package com._1c.license.activator.internal.crypt;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * Список доступных сообщений
 */
@Localizable
interface IMessagesList
{

    /**
     * Экземпляр
     */
    IMessagesList INSTANCE = LocalizableFactory.create(IMessagesList.class);

    /**
     * Serialize license exception string.
     *
     * @return the string
     */
    @DefaultString("Unable to write license.")
    String serialize_license_exception();

    /**
     * Serialize license request exception string.
     *
     * @return the string
     */
    @DefaultString("Unable to write license request.")
    String serialize_request_exception();
}
