/*
 * An error as sent to clients: exception type, message, detailed text and the database and index
 * it concerns.
 */
package com.e1c.fts.api.model;

public class FtsErrorInfo
{
    public String type;
    public String message;
    public String details;
    public String dbName;
    public String indexName;
}
