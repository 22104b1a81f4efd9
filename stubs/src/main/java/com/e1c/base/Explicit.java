// Replacement for the maker's general library (com.e1c.base), which no registry serves:
// a flag telling an explicit request from a scheduled one, written from its uses in this project.
package com.e1c.base;

public enum Explicit
{
    No,
    Yes
}
