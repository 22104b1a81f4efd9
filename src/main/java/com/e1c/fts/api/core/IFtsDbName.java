/*
 * Something bound to one database, known by its name.
 */
package com.e1c.fts.api.core;

public interface IFtsDbName
{
    String getDbName();
}
