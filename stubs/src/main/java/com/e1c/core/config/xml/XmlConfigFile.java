// Replacement for the maker's general library (com.e1c.core.config.xml), which no registry serves:
// an XML config file (sections = elements, params = attributes or child texts), written from its uses in this project.
package com.e1c.core.config.xml;

import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.base.config.IConfigFile;
import com.e1c.base.config.IConfigSectionReader;
import com.e1c.base.order.Order;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.config.SectionId;
import com.e1c.core.text.parsers.Parser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Comparator;
import java.util.Objects;

public class XmlConfigFile implements IConfigFile
{
    protected final String filePath;
    protected final Section root;

    public XmlConfigFile(String filePath, Element root)
    {
        this.filePath = filePath;
        this.root = new Section(Objects.requireNonNull(root));
    }

    @Override
    public String getFilePath()
    {
        return filePath;
    }

    @Override
    public IConfigSectionReader getSection(String path)
    {
        int i = path.indexOf('/');
        String first = i < 0 ? path : path.substring(0, i);
        if (!first.equals(root.element.getTagName()))
            return null;
        return i < 0 ? root : root.getSection(path.substring(i + 1));
    }

    @Override
    public <T> T getParam(String sectionPath, String name, Parser<T> parser)
    {
        IConfigSectionReader sec = getSection(sectionPath);
        return sec == null ? parser.parse(null) : sec.getParam(name, parser);
    }

    public static class Section implements IConfigSectionReader
    {
        protected final Element element;

        public Section(Element element)
        {
            this.element = element;
        }

        @Override
        public SectionId getId()
        {
            String id = attr(element, "id");
            return SectionId.of(element.getTagName(), id != null ? id : attr(element, "name"));
        }

        @Override
        public IConfigSectionReader getSection(String path)
        {
            Section sec = this;
            for (String name : path.split("/"))
            {
                Element child = sec.firstChild(name);
                if (child == null)
                    return null;
                sec = new Section(child);
            }
            return sec;
        }

        @Override
        public IConfigSectionReader getSection(SectionId id)
        {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && id.matches(((Element) n).getTagName(), attr((Element) n, "id")))
                    return new Section((Element) n);
            }
            return null;
        }

        @Override
        public IFlow<IConfigSectionReader> getSections(String name, Order order)
        {
            LineList<Section> list = new LineList<>();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && ((Element) n).getTagName().equals(name))
                    list.add(new Section((Element) n));
            }
            if (order == Order.Ascending)
                list.sort(Comparator.comparing(s -> attr(s.element, "id"), Section::compareIds));
            return Flow.of(list);
        }

        @Override
        public <T> T getParam(String name, Parser<T> parser)
        {
            String value = attr(element, name);
            if (value == null)
            {
                Element child = firstChild(name);
                value = child == null ? null : text(child);
            }
            return parser.parse(value);
        }

        @Override
        public <T> T getParam(String section, String name, Parser<T> parser)
        {
            IConfigSectionReader sec = getSection(section);
            return sec == null ? parser.parse(null) : sec.getParam(name, parser);
        }

        @Override
        public <T> ILineList<T> getParams(String name, Parser<T> parser)
        {
            LineList<T> list = new LineList<>();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && ((Element) n).getTagName().equals(name))
                {
                    String value = text((Element) n);
                    if (!value.isEmpty())
                        list.add(parser.parse(value));
                }
            }
            return list;
        }

        @Override
        public String toString()
        {
            return getId().toString();
        }

        protected Element firstChild(String name)
        {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && ((Element) n).getTagName().equals(name))
                    return (Element) n;
            }
            return null;
        }

        protected static String attr(Element e, String name)
        {
            return e.hasAttribute(name) ? e.getAttribute(name) : null;
        }

        protected static String text(Element e)
        {
            String value = attr(e, "value");
            return value != null ? value : e.getTextContent().trim();
        }

        protected static int compareIds(String a, String b)
        {
            if (a == null || b == null)
                return a == null ? (b == null ? 0 : 1) : -1;
            try
            {
                return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
            }
            catch (NumberFormatException ex)
            {
                return a.compareTo(b);
            }
        }
    }
}
