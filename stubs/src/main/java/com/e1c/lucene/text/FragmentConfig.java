// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// settings of the text fragments shown for found documents, written from its uses in this project.
package com.e1c.lucene.text;

import com.e1c.base.config.SimpleConfig;
import com.e1c.fts.api.model.FtsPresentableTextUsage;
import com.e1c.meta.Dto;
import com.e1c.meta.Nullable;

@Dto
public class FragmentConfig extends SimpleConfig<FragmentConfig>
{
    public String fieldName = "content";
    public int maxDocCharsToAnalyze = 2 * 1024 * 1024;
    public int fragmentSize = 100;
    public int maxNumFragments = 3;
    // Keeps the reference names of the text in the fragments.
    public boolean needReferences = false;
    public String openTag = "<b>";
    public String closeTag = "</b>";
    // "html" escapes the text around the tags; null leaves it as it is.
    @Nullable
    public String encoder;
    public FtsPresentableTextUsage presentableTextUsage = FtsPresentableTextUsage.UseBothParts;
}
