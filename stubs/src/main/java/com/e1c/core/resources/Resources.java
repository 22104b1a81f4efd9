// Replacement for the maker's general library (com.e1c.core.resources), which no registry serves:
// resources read from the class path, written from its uses in this project.
package com.e1c.core.resources;

import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.exception.IoException;
import com.e1c.base.resources.IResource;
import com.e1c.base.resources.IResourceReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resources implements IResourceReader
{
    protected final ClassLoader loader;

    public Resources(ClassLoader loader)
    {
        this.loader = loader;
    }

    public static String getPath(Class<?> cls)
    {
        return cls.getPackageName().replace('.', '/');
    }

    @Override
    public IResource getResource(String path)
    {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return new IResource()
        {
            @Override
            public String getPath()
            {
                return p;
            }

            @Override
            public boolean exists()
            {
                return loader.getResource(p) != null;
            }

            @Override
            public InputStream openStream()
            {
                URL url = loader.getResource(p);
                if (url == null)
                    throw FileNotFoundException.notFound("resources://" + p);
                try
                {
                    return url.openStream();
                }
                catch (IOException ex)
                {
                    throw new IoException(ex);
                }
            }
        };
    }
}
