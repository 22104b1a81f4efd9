/*
 * Loads the bundled app.config.xml through the resource reader of the given app settings, falling
 * back to App.settings() when none is given.
 */
package com.e1c.fts.resources;

import com.e1c.base.app.IAppSettings;
import com.e1c.base.resources.IResource;
import com.e1c.core.app.App;
import com.e1c.meta.Nullable;

public class FtsConfigFiles
{
	protected IAppSettings settings;

	public FtsConfigFiles()
	{
		this( null );
	}

	public FtsConfigFiles( @Nullable IAppSettings settings )
	{
		if( settings == null )
			settings = App.settings();
		this.settings = settings;
	}

	public IResource getAppConfigXml()
	{
		String path = "com/e1c/fts/resources/app.config.xml";
		return settings.getResourceReader().getResource( path );
	}
}
