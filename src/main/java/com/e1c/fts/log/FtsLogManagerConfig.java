/*
 * Holds the settings FtsLogManager reads: console mode, file logging, level and log folder;
 * ConsoleMode values can be named by text through map.
 */
package com.e1c.fts.log;

import com.e1c.base.Flags;
import com.e1c.base.FlagsMap;
import com.e1c.base.config.SimpleConfig;
import com.e1c.core.text.FlagExpr;

import java.util.logging.Level;

public class FtsLogManagerConfig extends SimpleConfig< FtsLogManagerConfig >
{
	public static class ConsoleMode extends Flags< ConsoleMode >
	{
		static public final ConsoleMode None = new ConsoleMode( 0 );
		static public final ConsoleMode All = new ConsoleMode( Integer.MAX_VALUE ); // 1 | 2 | 4 | ...
		static public final ConsoleMode Start = new ConsoleMode( 1 );
		static public final ConsoleMode Stop = new ConsoleMode( 2 );

		/**
		 * Lower-case and capitalised names both resolve; Off is an alias of None.
		 */
		static public final FlagsMap< ConsoleMode > map = new FlagsMap<>( None, m ->
		{
			m.put( "None", None );
			m.put( "none", None );
			m.put( "Off", None );
			m.put( "off", None );
			m.put( "all", All );
			m.put( "All", All );
			m.put( "Start", Start );
			m.put( "start", Start );
			m.put( "Stop", Stop );
			m.put( "stop", Stop );
		} );

		static public final FlagExpr< ConsoleMode > expr = new FlagExpr<>( map );

		public ConsoleMode( int flags )
		{
			super( flags );
		}
	}

	/**
	 * Defaults: console output on, file logging on, INFO applied; a null logFolder makes
	 * getCommonLog use the application's logs folder.
	 */
	public ConsoleMode consoleMode = ConsoleMode.All;
	public boolean logsInFiles = true;
	public Level level = Level.INFO;
	public boolean levelEnabled = true;
	public String logFolder = null;
}
