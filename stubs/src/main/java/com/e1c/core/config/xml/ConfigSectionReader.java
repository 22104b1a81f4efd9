// Replacement for the maker's general library (com.e1c.core.config.xml), which no registry serves:
// the reader that parses an XML configuration into sections, written from its uses in this project.
package com.e1c.core.config.xml;

import com.e1c.meta.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;

public class ConfigSectionReader
{
    public XmlConfigFile readConfig(@Nullable String configPath, InputStream is) throws IOException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setIgnoringComments(true);
            Document doc = f.newDocumentBuilder().parse(is);
            return new XmlConfigFile(configPath, doc.getDocumentElement());
        }
        catch (SAXException | ParserConfigurationException ex)
        {
            throw new IOException("Invalid config file '" + configPath + "': " + ex.getMessage(), ex);
        }
    }
}
