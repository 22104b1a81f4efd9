// Replacement for the maker's general library (com.e1c.base.resources), which no registry serves:
// a named resource that may exist and can be read, written from its uses in this project.
package com.e1c.base.resources;

import java.io.InputStream;

public interface IResource
{
    String getPath();

    boolean exists();

    InputStream openStream();
}
