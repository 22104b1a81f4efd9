// Replacement for the maker's general library (com.e1c.base.io), which no registry serves:
// a callback that writes a data package into a stream, written from its uses in this project.
package com.e1c.base.io;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface IDataWriter
{
    void writeData(OutputStream os) throws IOException;
}
