/*
 * Serves the change-log indexing-state endpoints: recording a commit point, reading the record
 * count, and listing the last committed points. Each one reaches the log through the database's
 * useChangeLog, with a callback that gets the IFtsDbChangeLogEx. The two read endpoints
 * treat an unknown database as empty state rather than an error. Commit-point has no such catch,
 * so a missing database propagates.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedValue;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.time.IDateTime;
import com.e1c.core.text.parsers.Parser;
import com.e1c.fts.api.changes.FtsCommittedPoint;
import com.e1c.fts.api.exception.FtsDbNotFoundException;
import com.e1c.fts.server.FtsHttpDependencies;

public class FtsIndexingStateHttpHandler extends FtsRootHttpHandler {
    
    public FtsIndexingStateHttpHandler(FtsHttpDependencies deps) {
        super(deps);
    }

    @Override
    public Result handle(IBaseHttpRequest request, IBaseHttpResponse response) {
        switch (request.verb(0)) {
        case "commit-point":
            commitPoint(request, response);
            break;
        case "record-count":
            recordCount(request, response);
            break;
        case "last-committed-points":
            lastCommittedPoints(request, response);
            break;
        default:
            return Result.FindNextHandler;
        }
        return Result.Handled;
    }

    protected void commitPoint(IBaseHttpRequest request, IBaseHttpResponse response) {
        IUriFuncMap funcMap = request.getUri().getFunctionMap();
        IDateTime point = FtsParams.ChangeLog.commitPoint(funcMap);
        // A request without a commit point fails with a bare IllegalArgumentException before the
        // database is opened.
        if (point == null) {
            throw new IllegalArgumentException();
        }
        String dbName = FtsParams.dbName(funcMap);
        getOrOpenDb(dbName).useChangeLog((log) -> {
            log.getIndexingState().commitPoint(point);
            // The callback returns 1 only because useChangeLog expects a result, and the value is
            // ignored.
            return 1;
        });
    }

    protected void recordCount(IBaseHttpRequest request, IBaseHttpResponse response) {
        String dbName = FtsParams.dbName(request);
        BoxedInt recCount = BoxedInt.of(0);
        try {
            recCount.value = getOrOpenDb(dbName).useChangeLog((log) -> {
                return log.getIndexingState().getRecordCount();
            });
        } catch (FtsDbNotFoundException ex) {
            recCount.value = 0;
        }
        response.writeAllText(Integer.toString(recCount.value));
    }

    protected void lastCommittedPoints(IBaseHttpRequest request, IBaseHttpResponse response) {
        IUriFuncMap funcMap = request.getUri().getFunctionMap();
        String dbName = FtsParams.dbName(funcMap);
        // The count argument is parsed into an Integer and passed unchanged to
        // getLastCommittedPoints.
        int count = funcMap.getArg("count", 0, Parser.of(1));
        BoxedValue<FtsCommittedPoint[]> points = new BoxedValue<>(null);
        try {
            points.value = getOrOpenDb(dbName).useChangeLog((log) -> {
                return log.getIndexingState().getLastCommittedPoints(count);
            });
        } catch (FtsDbNotFoundException ex) {
            // An unknown database yields an empty array, so the writer still produces an XML
            // document.
            points.value = new FtsCommittedPoint[0];
        }
        response.setContentType(MimeType.Text_Xml);
        response.writeAllBytes((buffer) -> {
            deps.ftsWriters.get().getIndexingStateWriter().writeCommittedPoints(buffer, points.value);
            // The 200 status is set inside the write callback, after the points have been written
            // to the buffer.
            response.setStatus(200);
        });
    }
}
