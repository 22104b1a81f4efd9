/*
 * Chooses at most one database on the server on which to start a merge at a given time. It
 * snapshots the merge state of each database that has a merge manager service. If any of them
 * reports a running force merge, it declines; otherwise it asks the databases in order of oldest
 * last task end time and returns the first whose manager says it is time, or null.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.Explicit;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsServer;
import com.e1c.fts.api.core.internal.IFtsDbMergeManager;
import com.e1c.fts.api.core.internal.IFtsServerMergeManager;
import com.e1c.meta.Fast;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.UnixMillis;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FtsServerMergeManager implements IFtsServerMergeManager {
    protected IFtsServer server;

    @Fast(8)
    public FtsServerMergeManager(IFtsServer server) {
        this.server = Objects.requireNonNull(server);
    }

    @Override
    @ReturnNull
    public IFtsDatabase findPreferredDb(@UnixMillis long time) {

        List<MergeState> states = getMergeStates();

        if (states.size() == 0) {
            return null;
        }

        // Only one merge at a time across all databases
        for (MergeState m : states) {
            if (m.mergeRunning) {
                return null;
            }
        }

        // Least recently merged databases first
        states.sort((o1, o2) -> Long.compare(o1.lastMerged, o2.lastMerged));

        for (MergeState m : states) {
            // Explicit.No is passed on to the manager, which decides for itself whether the time
            // has come.
            if (m.merge.isTimeToStartMerge(time, Explicit.No)) {
                return m.db;
            }
        }

        return null;
    }

    /**
     * Builds a fresh snapshot on each call; databases without an IFtsDbMergeManager service are
     * left out, so an empty list can mean none has one.
     */
    protected List<MergeState> getMergeStates() {
        List<IFtsDatabase> list = this.server.getAllDatabases();
        List<MergeState> selection = new ArrayList<>(list.size());
        for (IFtsDatabase db : list) {
            var info = new MergeState();
            info.db = db;
            info.merge = db.findService(IFtsDbMergeManager.class);
            if (info.merge == null) {
                continue;
            }
            info.lastMerged = info.merge.getLastTaskEndTime();
            info.mergeRunning = info.merge.isForceMergeRunning();
            selection.add(info);
        }
        return selection;
    }

    protected static class MergeState {
        public IFtsDatabase db;
        public IFtsDbMergeManager merge;
        /**
         * End time of the manager's last task, used as the sort key.
         */
        public long lastMerged;
        public boolean mergeRunning;
    }
}
