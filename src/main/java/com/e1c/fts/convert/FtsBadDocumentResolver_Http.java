/*
 * Resolver built with the base class's default thresholds for failed and bad documents; apply only
 * delegates to the base class.
 */
package com.e1c.fts.convert;

import com.e1c.fts.api.model.FtsDocument;

public class FtsBadDocumentResolver_Http extends FtsBadDocumentResolver_Base {

	public FtsBadDocumentResolver_Http(){
		super(defaultCfgForFailedDocuments(), defaultCfgForBadDocuments());
	}
	
	@Override
	public FtsDocument apply(FtsDocument doc) {
		return super.apply(doc);
	}
}
