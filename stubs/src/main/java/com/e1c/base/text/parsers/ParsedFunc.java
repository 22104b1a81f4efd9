// Replacement for the maker's general library (com.e1c.base.text.parsers), which no registry serves:
// a parsed function call "name(arg1,arg2)", written from its uses in this project.
package com.e1c.base.text.parsers;

import com.e1c.base.collection.ILineList;

import java.util.Objects;

public class ParsedFunc
{
    public final Func value;

    public ParsedFunc(String funcName, ILineList<String> funcArgs)
    {
        value = new Func(funcName, funcArgs);
    }

    public static class Func
    {
        public final String funcName;
        public final ILineList<String> funcArgs;

        public Func(String funcName, ILineList<String> funcArgs)
        {
            this.funcName = Objects.requireNonNull(funcName);
            this.funcArgs = Objects.requireNonNull(funcArgs);
        }
    }
}
