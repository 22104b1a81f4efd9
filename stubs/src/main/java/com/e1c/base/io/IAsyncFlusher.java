// Replacement for the maker's general library (com.e1c.base.io), which no registry serves:
// a background flusher of written data, written from its uses in this project.
package com.e1c.base.io;

import java.io.Flushable;

public interface IAsyncFlusher
{
    void requestFlush(Flushable target);
}
