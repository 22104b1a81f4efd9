// Replacement for the maker's general library (com.e1c.base.log), which no registry serves:
// a log handler that can delete its files of a date range, written from its uses in this project.
package com.e1c.base.log;

import com.e1c.base.time.IDateTime;

import java.util.function.BiConsumer;

public interface IRemoveLogFiles
{
    int removeLogFiles(IDateTime fromInclusive, IDateTime toInclusive, BiConsumer<String, Throwable> onFile);
}
