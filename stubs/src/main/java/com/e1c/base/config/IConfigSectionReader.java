// Replacement for the maker's general library (com.e1c.base.config), which no registry serves:
// read access to one configuration section, its params and subsections, written from its uses in this project.
package com.e1c.base.config;

import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.base.order.Order;
import com.e1c.core.config.SectionId;
import com.e1c.core.text.parsers.Parser;

public interface IConfigSectionReader
{
    SectionId getId();

    IConfigSectionReader getSection(String path);

    IConfigSectionReader getSection(SectionId id);

    IFlow<IConfigSectionReader> getSections(String name, Order order);

    <T> T getParam(String name, Parser<T> parser);

    <T> T getParam(String section, String name, Parser<T> parser);

    <T> ILineList<T> getParams(String name, Parser<T> parser);
}
