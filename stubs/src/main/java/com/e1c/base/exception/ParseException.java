// Replacement for the maker's general library (com.e1c.base.exception), which no registry serves:
// an unchecked parse error that knows the parsed text and the error position, written from its uses in this project.
package com.e1c.base.exception;

public class ParseException extends UncheckedError
{
    private static final long serialVersionUID = 1L;

    protected String text;
    protected int position;

    public ParseException(String message, int position)
    {
        super(message);
        this.position = position;
    }

    public String getText()
    {
        return text;
    }

    public int getPosition()
    {
        return position;
    }

    public void setScope(String text, int position)
    {
        this.text = text;
        this.position = position;
    }

    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        if (position < 0)
            return msg;
        return msg + " Position: " + position + (text == null ? "" : ", text: '" + text + "'");
    }
}
