/*
 * Groups the suppliers that HTTP handlers draw on through their deps field: serializers, the
 * search server, time, handler lookup, error conversion, IP permissions and config. Each field is
 * a Supplier, so a value is fetched only when a caller asks for it. close releases the server,
 * handler provider and handler map together, in one call to Close.closeAll.
 */
package com.e1c.fts.server;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.base.secure.IIpPermissions;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.time.IDateTimeProvider;
import com.e1c.core.Close;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.model.FtsErrorInfo;
import com.e1c.fts.api.serialization.IFtsReaders;
import com.e1c.fts.api.serialization.IFtsWriters;
import com.e1c.meta.Dto;
import com.e1c.meta.Singleton;

import java.util.Map;
import java.util.function.Supplier;

@Dto
public class FtsHttpDependencies extends SimpleDependencies<FtsHttpDependencies> {

	@Singleton
	public Supplier<IFtsReaders> ftsReaders;

	@Singleton
	public Supplier<IFtsWriters> ftsWriters;

	public Supplier<IFtsServer> server;

	public Supplier<IDateTimeProvider> dateTimeProvider;

	public Supplier<IHttpHandlerProvider> handlerProvider;

	public Supplier<Map<Class<?>, IHttpHandler>> httpHandlers;

	public Supplier<IDirectConvert<Exception, FtsErrorInfo>> convertExToInfo;

	public Supplier<IIpPermissions> ipPermissions;

	public Supplier<FtsHttpConfig> config;

	/**
	 * Only the server, handler provider and handler map go to Close.closeAll; readers, writers,
	 * the converter, permissions and config are not closed here.
	 */
	public void close() {
		Close.closeAll(server, handlerProvider, httpHandlers);
	}

}
