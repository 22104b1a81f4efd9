// Replacement for the maker's general library (com.e1c.core.app), which no registry serves:
// application settings from the user's overrides, with defaults from the main class and working folder, written from its uses in this project.
package com.e1c.core.app;

import com.e1c.base.app.IAppSettings;
import com.e1c.base.resources.IResourceReader;
import com.e1c.core.resources.Resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultAppSettings implements IAppSettings
{
    public static final DefaultAppSettings DEFAULT = new DefaultAppSettings(UserAppSettings.of());

    protected final String appName;
    protected final String appFolder;
    protected final String workingFolder;
    protected final String configFilePath;
    protected final String logsFolder;
    protected final IResourceReader resourceReader;

    public DefaultAppSettings(UserAppSettings user)
    {
        Class<?> main = user.mainClass != null ? user.mainClass : DefaultAppSettings.class;
        workingFolder = Paths.get("").toAbsolutePath().toString();
        appName = user.appName != null ? user.appName : user.mainClass != null ? main.getSimpleName() : "app";
        appFolder = codeFolder(main);
        configFilePath = user.configFile != null
            ? Paths.get(user.configFile).toAbsolutePath().toString()
            : Paths.get(appFolder, "app.config.xml").toString();
        logsFolder = user.logsFolder != null ? user.logsFolder : Paths.get(workingFolder, "logs").toString();
        resourceReader = new Resources(main.getClassLoader());
    }

    protected String codeFolder(Class<?> cls)
    {
        try
        {
            Path p = Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (Files.isDirectory(p) ? p : p.getParent()).toString();
        }
        catch (Exception ex)
        {
            return workingFolder;
        }
    }

    @Override
    public String getAppName()
    {
        return appName;
    }

    @Override
    public String getAppId()
    {
        return appName + "-" + Integer.toHexString(appFolder.hashCode());
    }

    @Override
    public String getAppFolder()
    {
        return appFolder;
    }

    @Override
    public String getWorkingFolder()
    {
        return workingFolder;
    }

    @Override
    public String getConfigFilePath()
    {
        return configFilePath;
    }

    @Override
    public String getLogsFolder()
    {
        return logsFolder;
    }

    @Override
    public IResourceReader getResourceReader()
    {
        return resourceReader;
    }
}
