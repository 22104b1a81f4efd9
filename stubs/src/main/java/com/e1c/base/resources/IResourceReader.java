// Replacement for the maker's general library (com.e1c.base.resources), which no registry serves:
// a source of resources by path, written from its uses in this project.
package com.e1c.base.resources;

public interface IResourceReader
{
    IResource getResource(String path);
}
