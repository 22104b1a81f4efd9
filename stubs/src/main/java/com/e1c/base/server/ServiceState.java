// Replacement for the maker's general library (com.e1c.base.server), which no registry serves:
// the life-cycle state of a service, written from its uses in this project.
package com.e1c.base.server;

public enum ServiceState
{
    Stopped,
    Starting,
    Running,
    Stopping;

    public boolean isNotStopped()
    {
        return this != Stopped;
    }
}
