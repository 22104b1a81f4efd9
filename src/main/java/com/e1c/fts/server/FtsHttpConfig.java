package com.e1c.fts.server;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

@Dto
public class FtsHttpConfig extends SimpleConfig<FtsHttpConfig> {

	// When true - any exception provides simple plain text error message.
	public boolean writeSimpleTextException = false;

	public boolean useIpPermissions = false;

}
