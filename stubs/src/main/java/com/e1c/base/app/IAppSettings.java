// Replacement for the maker's general library (com.e1c.base.app), which no registry serves:
// the settings of a running application: name, folders, config file and resources, written from its uses in this project.
package com.e1c.base.app;

import com.e1c.base.resources.IResourceReader;

public interface IAppSettings
{
    String getAppName();

    String getAppId();

    String getAppFolder();

    String getWorkingFolder();

    String getConfigFilePath();

    String getLogsFolder();

    IResourceReader getResourceReader();
}
