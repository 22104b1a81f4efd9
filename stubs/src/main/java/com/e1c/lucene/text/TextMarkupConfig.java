// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// settings of the markup inside indexed texts, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

@Dto
public class TextMarkupConfig extends SimpleConfig<TextMarkupConfig>
{
    // A text starting with the marker holds "presentable part" + delimiter + "other part".
    public String presentableTextPartMarker = "\u0001";
    public String presentableTextPartDelimiter = "\u0002";
    // A reference name inside a text is enclosed in these two chars.
    public char refNameStartChar = '\u0003';
    public char refNameEndChar = '\u0004';
}
