/*
 * Turns an exception into the error info sent to clients: the type and message of the real error
 * (unwrapped from unchecked wrappers), its detailed text, and the database and index it concerns.
 */
package com.e1c.fts.client.exception;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.UncheckedError;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.model.FtsErrorInfo;

public class ConvertExceptionToErrorInfo implements IDirectConvert<Exception, FtsErrorInfo>
{
    @Override
    public FtsErrorInfo convert(Exception ex)
    {
        final Throwable error = UncheckedError.unwrapError(ex);
        final FtsErrorInfo info = new FtsErrorInfo();
        info.type = error.getClass().getSimpleName();
        info.message = error.getMessage() != null ? error.getMessage() : info.type;
        info.details = ErrorTools.makeDetailedText(error);
        if (error instanceof FtsException)
        {
            info.dbName = ((FtsException) error).getDbName();
            info.indexName = ((FtsException) error).getIndexName();
        }
        return info;
    }
}
