/*
 * How found text fragments are cut and marked: size and number of fragments, the tags around
 * matched words, the encoder of the text ("html" escapes it, null leaves it) and the text part used.
 */
package com.e1c.fts.api.model;

public class FtsFragmentsOptions
{
    public int fragmentSize = 100;
    public int maxNumFragments = 3;
    public String openTag = "<b>";
    public String closeTag = "</b>";
    public String encoder;
    public FtsPresentableTextUsage presentableTextUsage = FtsPresentableTextUsage.UseBothParts;
}
