/*
 * Origin of a loaded synonym dictionary.
 */
package com.e1c.fts.api.dictionaries;

public enum FtsWhoseDictionary
{
    Unknown,
    Common,
    Custom,
    CommonWithCustom
}
