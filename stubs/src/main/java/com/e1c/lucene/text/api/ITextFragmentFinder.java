// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// finder of query matches in a text, cut into marked fragments, written from its uses in this project.
package com.e1c.lucene.text.api;

public interface ITextFragmentFinder
{
    String[] findFragments(String text);
}
