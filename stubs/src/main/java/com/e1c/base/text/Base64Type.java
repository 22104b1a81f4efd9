// Replacement for the maker's general library (com.e1c.base.text), which no registry serves:
// the Base64 alphabets, written from its uses in this project.
package com.e1c.base.text;

public enum Base64Type
{
    Base64,
    Base64Url
}
