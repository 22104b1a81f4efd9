/*
 * Services of a database used by the server itself.
 */
package com.e1c.fts.api.core;

public interface IFtsDbSystemServices
{
    IFtsIncomingDataContainer getIncomingDataContainer();
}
