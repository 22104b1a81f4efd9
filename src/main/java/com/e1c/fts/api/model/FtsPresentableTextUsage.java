/*
 * Which part of a marked-up text (presentable part + delimiter + other part) is used for
 * fragments and titles.
 */
package com.e1c.fts.api.model;

public enum FtsPresentableTextUsage
{
    UseBothParts,
    UsePresentablePart,
    UseOtherPart
}
