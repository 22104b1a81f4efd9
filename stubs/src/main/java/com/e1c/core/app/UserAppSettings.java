// Replacement for the maker's general library (com.e1c.core.app), which no registry serves:
// the user's overrides of application settings, written from its uses in this project.
package com.e1c.core.app;

import com.e1c.meta.Nullable;

public class UserAppSettings
{
    protected @Nullable Class<?> mainClass;
    protected @Nullable String appName;
    protected @Nullable String configFile;
    protected @Nullable String logsFolder;

    public static UserAppSettings of()
    {
        return new UserAppSettings();
    }

    public UserAppSettings mainClass(Class<?> cls)
    {
        this.mainClass = cls;
        return this;
    }

    public UserAppSettings appName(@Nullable String name)
    {
        this.appName = name;
        return this;
    }

    public UserAppSettings configFile(@Nullable String path)
    {
        this.configFile = path;
        return this;
    }

    public UserAppSettings logsFolder(@Nullable String folder)
    {
        this.logsFolder = folder;
        return this;
    }
}
