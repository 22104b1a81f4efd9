/*
 * Builds an FtsDbState snapshot of a database. It copies the database parameters and last update
 * time, then collects each existing index's state with the given flags. Along the way it sums
 * available documents, sizes and the number of indices in reindex mode. Finally it orders the
 * index states by available documents, largest first.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.CalcStateFlags;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDbStateProvider;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.model.FtsDbState;
import com.e1c.fts.api.model.FtsIndexState;

import java.util.ArrayList;
import java.util.List;

public class FtsDbStateProvider implements IFtsDbStateProvider {

	@Override
	public FtsDbState getDbState(IFtsDatabase db, CalcStateFlags flags) {

		FtsDbState state = new FtsDbState();
		state.dbParams = db.getDbParams();
		state.lastUpdatedTime = db.getTimePoints().lastUpdatedTimePoint();

		IReadList<String> names = db.getIndexNames();
		List<FtsIndexState> indices = new ArrayList<FtsIndexState>();

		// Calculate totals
		for (int i = 0; i < names.knownSize(); ++i) {
			String name = names.get(i);
			FtsIndexState indexState;
			try {
				// An index removed between listing and lookup is skipped and adds nothing to the
				// totals.
				IFtsIndex index = db.getExistingIndex(name); // somebody could remove it from db.
				indexState = index.getIndexState(flags);
			} catch (FtsIndexNotFoundException ex) {
				// Ignored if it was deleted.
				continue;
			}

			indices.add(indexState);
			state.numAvailableDocs += indexState.numAvailableDocs;
			// Both the current and the new index size count toward the total, so an index that has
			// both contributes the two together.
			state.totalSizeInBytes += indexState.currentIndexSize;
			state.totalSizeInBytes += indexState.newIndexSize;
			if (indexState.reindexMode)
				++state.countReindexMode;
		}

		// The arguments are swapped in Long.compare to get descending order.
		indices.sort((x, y) -> Long.compare(y.numAvailableDocs, x.numAvailableDocs));
		state.indices = indices.toArray(new FtsIndexState[0]);
		return state;
	}
}
