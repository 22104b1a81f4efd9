/*
 * What search and fragment queries share: the user query (optionally placed into a format where
 * "%s" stands for it), the scope query that only filters, the language, the indices, the
 * attributes to load and what else to return (titles, fragments, matched terms).
 */
package com.e1c.fts.api.model;

import com.e1c.base.collection.IReadList;
import com.e1c.base.locale.LangCode;
import com.e1c.meta.Nullable;

public abstract class FtsBaseSearchQuery
{
    public String userQuery = "";
    public String userQueryFormat;
    public String scopeQuery = "";
    /** Locale name; it wins over language. */
    public String locale;
    public LangCode language;
    @Nullable
    public IReadList<String> attrs;
    /** Null: all indices. */
    @Nullable
    public FtsIndexFilter indices;
    /** Null: titles are returned. */
    public Boolean needTitles;
    public boolean needFragments = true;
    public FtsFragmentsOptions fragmentsOpt;
    public boolean needTerms;
    public boolean syntaxErrorAutoRepair = true;
    public SearchField[] additionSearchFields;

    public boolean hasUserQuery()
    {
        return userQuery != null && !userQuery.isEmpty();
    }

    public boolean hasScopeQuery()
    {
        return scopeQuery != null && !scopeQuery.isEmpty();
    }

    public boolean hasAttrs()
    {
        return attrs != null && !attrs.isEmpty();
    }

    public boolean hasLocale()
    {
        return locale != null;
    }

    public boolean hasLanguage()
    {
        return language != null && !language.isEmpty();
    }

    public boolean needTitles()
    {
        return needTitles == null || needTitles;
    }

    public String formattedUserQuery()
    {
        return formattedUserQuery(userQuery != null ? userQuery : "");
    }

    public String formattedUserQuery(String query)
    {
        return userQueryFormat == null ? query : userQueryFormat.replace("%s", query);
    }

    public FtsFragmentsOptions initFragmentOpt()
    {
        if (fragmentsOpt == null)
            fragmentsOpt = new FtsFragmentsOptions();
        return fragmentsOpt;
    }
}
