/*
 * A request whose body is a serialized docset; the index name comes from the docset's schema.
 */
package com.e1c.fts.api.server;

public class FtsDocsetRequest extends FtsBaseRequest
{
}
