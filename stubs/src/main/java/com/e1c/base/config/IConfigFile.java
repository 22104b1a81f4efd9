// Replacement for the maker's general library (com.e1c.base.config), which no registry serves:
// a configuration file made of nested sections, written from its uses in this project.
package com.e1c.base.config;

import com.e1c.core.text.parsers.Parser;

public interface IConfigFile
{
    String getFilePath();

    IConfigSectionReader getSection(String path);

    <T> T getParam(String sectionPath, String name, Parser<T> parser);
}
