// Replacement for the maker's general library (com.e1c.base.concurrent), which no registry serves:
// whether an operation runs in the background, written from its uses in this project.
package com.e1c.base.concurrent;

public enum Async
{
    Off,
    On
}
