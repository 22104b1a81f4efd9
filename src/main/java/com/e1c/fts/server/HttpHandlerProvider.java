/*
 * Looks up the handler for a request path in one RouteMap, which HttpHandlerRegistrar builds,
 * taking the path either as a string or as a list of segments already split.
 */
package com.e1c.fts.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.server.IHttpHandler;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.core.net.RouteMap;

import java.util.Objects;

public class HttpHandlerProvider implements IHttpHandlerProvider {

	/**
	 * Volatile so that any thread reads the latest reference; the constructor rejects null.
	 */
	protected volatile RouteMap<IHttpHandler> routeMap;

	public HttpHandlerProvider(RouteMap<IHttpHandler> routeMap) {
		this.routeMap = Objects.requireNonNull(routeMap);
	}

	public IHttpHandler getHandler(IReadList<String> localPath) {
		return routeMap.findPath(localPath);
	}

	public IHttpHandler getHandler(String localPath) {
		return routeMap.findPath(localPath);
	}
}
