// Replacement for the maker's general library (com.e1c.core.app), which no registry serves:
// the process-wide application settings, written from its uses in this project.
package com.e1c.core.app;

import com.e1c.base.app.IAppSettings;
import com.e1c.meta.Nullable;

public final class App
{
    private static volatile IAppSettings settings;

    private App()
    {
    }

    public static IAppSettings settings()
    {
        IAppSettings s = settings;
        return s != null ? s : DefaultAppSettings.DEFAULT;
    }

    public static void settings(IAppSettings s)
    {
        settings = s;
    }

    public static boolean hasSettings()
    {
        return settings != null;
    }

    public static boolean isSet(@Nullable IAppSettings s)
    {
        return s != null && s != DefaultAppSettings.DEFAULT;
    }
}
