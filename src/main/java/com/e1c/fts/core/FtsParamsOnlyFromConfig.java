/*
 * Parameters that only the config file may set, ignoring the values clients send.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;

public class FtsParamsOnlyFromConfig extends SimpleConfig<FtsParamsOnlyFromConfig>
{
    /** True: a database always gets the configured default language, not the locale it is registered with. */
    public boolean FtsIndexConfig_defaultLanguage = false;
}
