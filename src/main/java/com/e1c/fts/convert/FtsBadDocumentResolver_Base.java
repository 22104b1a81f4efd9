/*
 * Decides for each converted document whether to skip it, pass it on or stop the stream by
 * throwing. It keeps two FailPercentOnStream trackers fed by document index: one for documents
 * with an error and one for documents with bad attributes. Each tracker is built from its own
 * config, and the static factories supply default ones.
 */
package com.e1c.fts.convert;

import com.e1c.fts.api.convert.FtsBadDocumentResolver;
import com.e1c.fts.api.exception.FtsBadDocumentException;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.core.FailPercentOnStream;
import com.e1c.fts.core.FailPercentOnStreamConfig;

public class FtsBadDocumentResolver_Base implements FtsBadDocumentResolver {
	
	protected FailPercentOnStream failedDocs;
	protected FailPercentOnStream badDocs;
	
	public FtsBadDocumentResolver_Base(FailPercentOnStreamConfig failedDocs
			, FailPercentOnStreamConfig badDocs){
		this.failedDocs = new FailPercentOnStream(failedDocs);
		this.badDocs = new FailPercentOnStream(badDocs);
	}
	
	public static FailPercentOnStreamConfig defaultCfgForFailedDocuments(){
		FailPercentOnStreamConfig cfg = new FailPercentOnStreamConfig();
		cfg.maxFailedItems = 10;
		cfg.maxFailPercent = 20;
		cfg.minItemIndexToCalcPercent = 50;
		return cfg;
	}
	
	public static FailPercentOnStreamConfig defaultCfgForBadDocuments(){
		FailPercentOnStreamConfig cfg = new FailPercentOnStreamConfig();
		cfg.maxFailedItems = 40;
		cfg.minItemIndexToCalcPercent = 50;
		cfg.maxFailPercent = 75;
		return cfg;
	}
	
	@Override
	public FtsDocument apply(FtsDocument doc){		
		// A document with an error is never passed on: it is counted, then either the stream is
		// stopped or null is returned so the caller drops it.
		if(doc.getError() != null){
			failedDocs.addFailedItem(doc.index);			
			if(failedDocs.mustBeInterrupted()){
				throwException(doc);				
			} else {
				return null;
			}
		} else {
			// Bad attributes alone keep the document: it is counted and returned unchanged unless
			// its tracker asks to interrupt, in which case an error is attached first so
			// throwException has a cause to wrap.
			if(doc.getBadAttrs().size() > 0){
				badDocs.addFailedItem(doc.index);
				if(badDocs.mustBeInterrupted()){
					doc.setError(new FtsException("Too many documents with bad attributes."));
					throwException(doc);
					
				}
			}
		}
		return doc;
		
	}
	
	/**
	 * Rethrows the document's own FtsBadDocumentException as is; otherwise wraps the error
	 * together with the document.
	 */
	protected void throwException(FtsDocument doc){
		if(doc.getError() instanceof FtsBadDocumentException){
			throw (FtsBadDocumentException)doc.getError();
		} else {
			throw new FtsBadDocumentException(doc, doc.getError());
		}
	}

}
