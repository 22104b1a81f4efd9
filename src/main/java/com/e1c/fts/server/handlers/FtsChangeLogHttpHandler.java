/*
 * Exposes a database's change log over HTTP, choosing the operation from the first verb of the
 * request path. Each operation resolves the database name from the request and passes a lambda to
 * getOrOpenDb(dbName).useChangeLog, which hands it the change log. Results go back as plain text
 * (counts and times), as XML from the change-log writer (sizes, statistics, records), or as a bare
 * status code. The write operation is the only one that reads a request body, and it parses that
 * body into log events.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.time.IDateTime;
import com.e1c.core.io.Io;
import com.e1c.core.text.Regexes;
import com.e1c.fts.api.changes.FtsLogCountsByType;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.FtsLogTotalSize;
import com.e1c.fts.api.serialization.IFtsChangeLogReader;
import com.e1c.fts.api.serialization.IFtsChangeLogWriter;
import com.e1c.fts.api.serialization.NumBytesFormat;
import com.e1c.fts.client.convert.ConvertersForChangeLog;
import com.e1c.fts.server.FtsHttpDependencies;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class FtsChangeLogHttpHandler extends FtsRootHttpHandler {

  public FtsChangeLogHttpHandler(FtsHttpDependencies deps) {
    super(deps);
  }

  @Override
  public Result handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
    // Dispatch is on verb(0) only, e.g. a path whose first verb is "count-records" goes to
    // countRecords. Any other verb returns FindNextHandler so a later handler can take the
    // request; every matched verb returns Handled after its method completes.
    switch (request.verb(0)) {
      case "write":
        write(request, response);
        break;
      case "read":
        read(request, response);
        break;
      case "current-time":
        currentTime(request, response);
        break;
      case "next-time-to-remove-logs":
        nextTimeToRemoveLogs(request, response);
        break;
      case "count-records":
        countRecords(request, response);
        break;
      case "has-records":
        hasRecords(request, response);
        break;
      case "total-size":
        totalSize(request, response);
        break;
      case "remove-out-of-use-logs":
        removeOutOfUseLogs(request, response);
        break;
      case "collect-statistics":
        collectStatistics(request, response);
        break;
      default:
        return Result.FindNextHandler;
    }

    return Result.Handled;
  }

  protected void hasRecords(IBaseHttpRequest request, IBaseHttpResponse response) {
    String dbName = FtsParams.dbName(request);
    var dtFrom = FtsParams.ChangeLog.dtFrom(request.getUri().getFunctionMap());
    // dtFrom is required here, so a request without it fails with IllegalArgumentException before
    // the database is opened.
    if (dtFrom == null) {
      throw new IllegalArgumentException();
    }

    boolean hasRecords = getOrOpenDb(dbName).useChangeLog(log -> {
      return log.hasRecords(dtFrom);
    });

    // The answer is carried by the status alone: 200 means at least one record since dtFrom, and
    // 204 means none.
    if (hasRecords) {
      response.setStatus(200);
    } else {
      response.setStatus(204);
    }
  }


  protected void totalSize(IBaseHttpRequest request, IBaseHttpResponse response) {

    String dbName = FtsParams.dbName(request);

    FtsLogTotalSize totalSize = getOrOpenDb(dbName).useChangeLog(log -> {
      return log.calcLogSizes();
    });

    IFtsChangeLogWriter writer = deps.ftsWriters.get().getChangeLogWriter();
    response.setContentType(MimeType.Text_Xml);
    // The writer fills a buffer, and status 200 is set only after serialization returns, so an
    // exception while writing never leaves a 200 status behind.
    response.writeAllBytes(array -> {
      writer.writeLogTotalSize(array, totalSize, NumBytesFormat.Strict);
      response.setStatus(200);
    });
  }

  protected void countRecords(IBaseHttpRequest request, IBaseHttpResponse response) {
    String dbName = FtsParams.dbName(request);

    var dtFrom = FtsParams.ChangeLog.dtFrom(request.getUri().getFunctionMap());
    // Same precondition as hasRecords: a missing dtFrom rejects the request before any count is
    // taken.
    if (dtFrom == null) {
      throw new IllegalArgumentException();
    }

    long countRecords = getOrOpenDb(dbName).useChangeLog(log -> {
      return log.countRecords(dtFrom);
    });

    // The count is returned as decimal text, e.g. 42 becomes "42".
    response.writeAllText(Long.toString(countRecords));
  }


  protected void currentTime(IBaseHttpRequest request, IBaseHttpResponse response) {
    IDateTime now = deps.dateTimeProvider.get().currentTime();
    // The time comes from the injected provider, not from the database, so no database name is
    // read.
    response.writeAllText(ConvertersForChangeLog.DateTimeToText.convert(now));
  }

  protected void nextTimeToRemoveLogs(IBaseHttpRequest request, IBaseHttpResponse response) {
    String dbName = FtsParams.dbName(request);

    IDateTime time = getOrOpenDb(dbName).useChangeLog(log -> {
      return log.getNextTimeToRemoveLogs();
    });

    response.writeAllText(ConvertersForChangeLog.DateTimeToText.convert(time));
  }

  protected void removeOutOfUseLogs(IBaseHttpRequest request, IBaseHttpResponse response) {

    String dbName = FtsParams.dbName(request);

    // The lambda returns the number of log files that removeOutOfUseLogFiles deleted, and that
    // number is sent as decimal text.
    int count = getOrOpenDb(dbName).useChangeLog(log -> {
      return log.removeOutOfUseLogFiles();
    });

    response.writeAllText(Integer.toString(count));
  }

  protected void collectStatistics(IBaseHttpRequest request, IBaseHttpResponse response) {
    IUriFuncMap funcs = request.getUri().getFunctionMap();
    IDateTime from = FtsParams.ChangeLog.dtFrom(funcs);
    String dbName = FtsParams.dbName(request);
    IDateTime to = FtsParams.ChangeLog.dtTo(funcs);
    // The type filter arrives as a regex string and is compiled through Regexes.getPattern before
    // the log is queried.
    String regex = FtsParams.ChangeLog.typeRegex(request.getUri());
    Pattern typeRegex = Regexes.getPattern(regex);

    FtsLogCountsByType stat = this.getOrOpenDb(dbName).useChangeLog(log -> {
      return log.collectStatistics(typeRegex, from, to);
    });

    IFtsChangeLogWriter writer = deps.ftsWriters.get().getChangeLogWriter();
    response.setContentType(MimeType.Text_Xml);
    if (stat.counts.size() <= 10_000) { // small results are buffered, large ones are streamed directly
      response.writeAllBytes(buf -> {
        writer.writeLogCountsByType(buf, stat);
        response.setStatus(200);
      });
    } else {
      // In the streaming branch the status has to be set before the writer sends bytes straight to
      // the response stream. Unlike the buffered branch, a failure during writing cannot change
      // the status afterwards.
      response.setStatus(200);
      writer.writeLogCountsByType(response.getOutputStream(), stat);
    }
  }

  protected void write(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
    String dbName = FtsParams.dbName(request);

    // The body is wrapped in a buffer when possible, because the reader parses it event by event.
    InputStream is = Io.tryWrapToBufferedStream(request.getInputStream());

    IFtsChangeLogReader logReader = deps.ftsReaders.get().getChangeLogReader();

    getOrOpenDb(dbName).useChangeLog(log -> {
      // try-with-resources closes the event enumeration after log.write returns or throws, which
      // also releases the request stream the reader is holding.
      try (CloseableEnumeration<FtsLogEvent> events = logReader.readLogEvents(is)) {
        log.write(events);
      }

      // The constant 1 is there only because useChangeLog expects the lambda to return a value; it
      // is ignored.
      return 1;
    });

    // A successful write answers 204 with no body.
    response.setStatus(204);
  }

  protected void read(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
    IUriFuncMap funcMap = request.getUri().getFunctionMap();
    // Unlike the other operations, the database name is taken from the URI function map, the same
    // map that holds the range and the count limit.
    String dbName = FtsParams.dbName(funcMap);

    final IDateTime dtFrom = FtsParams.ChangeLog.dtFrom(funcMap);
    final IDateTime dtTo = FtsParams.ChangeLog.dtTo(funcMap);
    // maxCount limits how many records the log returns for the dtFrom to dtTo range.
    final int maxCount = FtsParams.ChangeLog.readMaxCount(funcMap);

    ILineList<FtsLogRecord> records = getOrOpenDb(dbName).useChangeLog(log -> {
      return log.read(dtFrom, dtTo, maxCount);
    });

    response.setContentType(MimeType.Text_Xml);
    // Status and content type are set before the records are streamed through a buffered wrapper
    // around the response stream.
    response.setStatus(200);
    OutputStream os = new BufferedOutputStream(response.getOutputStream());
    deps.ftsWriters.get().getChangeLogWriter().writeLogRecords(os, records.getEnumeration());
  }
}
