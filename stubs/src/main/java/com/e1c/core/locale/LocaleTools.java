// Replacement for the maker's general library (com.e1c.core.locale), which no registry serves:
// finding locales by name and a per-thread locale, written from its uses in this project.
package com.e1c.core.locale;

import com.e1c.meta.Nullable;

import java.util.Locale;

public final class LocaleTools
{
    private static final ThreadLocal<Locale> threadLocale = new ThreadLocal<>();

    private LocaleTools()
    {
    }

    public static @Nullable Locale findLocale(@Nullable String name)
    {
        if (name == null)
            return null;
        String tag = name.trim().replace('_', '-');
        return tag.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(tag);
    }

    public static void setThreadLocale(@Nullable Locale locale)
    {
        threadLocale.set(locale);
    }

    public static void removeThreadLocale()
    {
        threadLocale.remove();
    }
}
