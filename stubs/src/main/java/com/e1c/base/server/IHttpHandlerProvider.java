// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// finds the handler registered for a local request path, written from its uses in this project.
package com.e1c.base.server;

import com.e1c.base.collection.IReadList;

public interface IHttpHandlerProvider
{
    IHttpHandler getHandler(IReadList<String> localPath);
}
