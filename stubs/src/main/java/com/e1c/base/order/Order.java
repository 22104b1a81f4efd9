// Replacement for the maker's general library (com.e1c.base.order), which no registry serves:
// a requested sort order, written from its uses in this project.
package com.e1c.base.order;

public enum Order
{
    None,
    Ascending
}
