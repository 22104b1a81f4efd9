// Replacement for the maker's general library (com.e1c.core.exception), which no registry serves:
// moving a parse error's position into the scope of the user's text, written from its uses in this project.
package com.e1c.core.exception;

import com.e1c.base.exception.ParseException;

public class ParseErrorLocator
{
    public void relocateToScope(ParseException error, String userQuery)
    {
        String text = error.getText();
        if (text == null || userQuery == null || text.equals(userQuery))
            return;
        int offset = text.indexOf(userQuery);
        if (offset < 0)
            return;
        int pos = error.getPosition();
        if (pos >= 0)
            pos = Math.max(0, Math.min(userQuery.length(), pos - offset));
        error.setScope(userQuery, pos);
    }
}
