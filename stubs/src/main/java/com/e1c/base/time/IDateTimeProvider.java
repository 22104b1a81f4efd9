// Replacement for the maker's general library (com.e1c.base.time), which no registry serves:
// a source of the current time, written from its uses in this project.
package com.e1c.base.time;

public interface IDateTimeProvider
{
    IDateTime currentTime();
}
