// Stand-in for the maker's i18n library, which no registry serves: only what this project calls.
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Makes an instance of a {@link Localizable} interface whose every method returns its {@link DefaultString}
 * text with the call's arguments put in.
 */
public final class LocalizableFactory
{
    private LocalizableFactory()
    {
    }

    public static <T> T create(Class<T> type)
    {
        Object instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, arguments) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
                arguments == null ? new Object[0] : arguments));
        return type.cast(instance);
    }
}
