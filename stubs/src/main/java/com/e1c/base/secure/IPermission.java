// Replacement for the maker's general library (com.e1c.base.secure), which no registry serves:
// a marker of a permission a client can hold, written from its uses in this project.
package com.e1c.base.secure;

public interface IPermission
{
}
