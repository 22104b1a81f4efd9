/*
 * Information about the search service itself.
 */
package com.e1c.fts.api.facade;

public interface IFtsInfoFacade
{
    boolean ping();
}
