/*
 * Locates bundled synonym dictionaries through the resource reader of the given app settings,
 * falling back to App.settings() when none is given.
 */
package com.e1c.fts.resources;

import com.e1c.base.app.IAppSettings;
import com.e1c.base.locale.LangCode;
import com.e1c.base.resources.IResource;
import com.e1c.core.app.App;
import com.e1c.core.resources.Resources;
import com.e1c.fts.api.dictionaries.FtsSynonymDictionaryType;
import com.e1c.meta.Nullable;

public class FtsDictFiles
{
	protected IAppSettings settings;

	public FtsDictFiles()
	{
		this( null );
	}

	public FtsDictFiles( @Nullable IAppSettings settings )
	{
		if( settings == null )
			settings = App.settings();
		this.settings = settings;
	}

	public IResource getSynonyms( FtsSynonymDictionaryType type, LangCode lang )
	{
		String root = Resources.getPath( getClass() );
		String file = "synonyms-" + lang.code + ".xml";
		// The path is this class's package root, then /dicts/, then the lower-cased type name,
		// then the file name; for example, language code ru gives synonyms-ru.xml.
		String path = root + "/dicts/" + type.toString().toLowerCase() + "/" + file;
		return settings.getResourceReader().getResource( path );
	}
}
