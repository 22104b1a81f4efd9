/*
 * Collects path-to-handler pairs in a RouteMap builder through putHandler, then
 * buildHandlerProvider builds the map and wraps it in a HttpHandlerProvider for lookups.
 */
package com.e1c.fts.server;

import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.IHttpHandlerRegistrar;
import com.e1c.core.net.RouteMap;

public class HttpHandlerRegistrar implements IHttpHandlerRegistrar {

	protected RouteMap.Builder<IHttpHandler> builder = RouteMap.builder();

	@Override
	public void putHandler(String localContextPath, IHttpHandler handler) {
		 builder.putPath(localContextPath, handler);
	}

	@Override
	public IHttpHandlerProvider buildHandlerProvider() {
		return new HttpHandlerProvider(builder.build());
	}
}
