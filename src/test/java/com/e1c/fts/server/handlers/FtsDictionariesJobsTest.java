/*
 * Synonym dictionaries job through the started server: /dictionaries/synonyms/... routes of
 * FtsDictionariesHttpHandler and dictionaries saved on /admin/register.
 */
package com.e1c.fts.server.handlers;

import static com.e1c.fts.TestServer.XML;
import static com.e1c.fts.TestServer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.fts.TestServer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Each test registers its own database, so the dictionaries of one test never reach another.
 */
public class FtsDictionariesJobsTest
{
    static final String D = "/dictionaries/synonyms/";
    static final String SOFA = "<synonyms type=\"Dynamic\"><group><word>sofa</word><word>couch</word></group></synonyms>";

    /**
     * Unlike TestServer.status, this helper also posts a body, which may be null.
     */
    static int status(String path, String body) throws Exception
    {
        return TestServer.call(path, body).statusCode();
    }

    /**
     * Wraps each given string in a group element inside synonyms of the given type; for example
     * syn("Static", "<word>x</word>") gives <synonyms
     * type="Static"><group><word>x</word></group></synonyms>. With no groups it still yields one
     * empty group.
     */
    static String syn(String type, String... groups)
    {
        return "<synonyms type=\"" + type + "\"><group>" + String.join("</group><group>", groups) + "</group></synonyms>";
    }

    @Test
    void replaceReadFindExists() throws Exception
    {
        assertEquals(201, status("/admin/register/db(dsA)", null));
        // exists answers 204 while the database has no dynamic dictionary and 200 once it has one;
        // the route also answers under the name "exist".
        assertEquals(204, status(D + "exists/db(dsA)/type(dynamic)", null));
        // The dictionary type for replace comes from the type attribute of the body.
        assertEquals(200, status(D + "replace/db(dsA)", SOFA));
        assertEquals(XML + SOFA, body(D + "read/db(dsA)/type(dynamic)"));
        assertEquals(200, status(D + "exist/db(dsA)/type(dynamic)", null));
        // find answers the group holding the word, matching "Couch" to "couch" regardless of case.
        assertEquals(XML + SOFA, body(D + "find/db(dsA)/type(dynamic)?synonym=Couch"));
        assertEquals(204, status(D + "find/db(dsA)/type(dynamic)?synonym=chair", null));
        // Without a synonym parameter, find answers 204.
        assertEquals(204, status(D + "find/db(dsA)/type(dynamic)", null));
    }

    @Test
    void mergeAddsWhereReplaceOverwrites() throws Exception
    {
        assertEquals(201, status("/admin/register/db(dsM)", null));
        assertEquals(200, status(D + "replace/db(dsM)", SOFA));
        // merge appends the given groups to the stored ones; the read shows all three groups as
        // given, even though two share "couch".
        assertEquals(200, status(D + "merge/db(dsM)",
            syn("Dynamic", "<word>car</word><word>auto</word>", "<word>couch</word><word>settee</word>")));
        assertEquals(XML + syn("Dynamic", "<word>sofa</word><word>couch</word>", "<word>car</word><word>auto</word>",
            "<word>couch</word><word>settee</word>"), body(D + "read/db(dsM)/type(dynamic)"));
        // groups sharing a word are joined when applied
        assertEquals(XML + syn("Dynamic", "<word>sofa</word><word>couch</word><word>settee</word>"),
            body(D + "find/db(dsM)/type(dynamic)?synonym=sofa"));
        // replace drops every earlier group, so "sofa" is no longer found.
        assertEquals(200, status(D + "replace/db(dsM)", syn("Dynamic", "<word>car</word><word>auto</word>")));
        assertEquals(204, status(D + "find/db(dsM)/type(dynamic)?synonym=sofa", null));
    }

    @Test
    void staticIsSavedAndApplied() throws Exception
    {
        assertEquals(201, status("/admin/register/db(dsS)", null));
        // Reading a static dictionary before any is stored answers 204.
        assertEquals(204, status(D + "read/db(dsS)/type(static)", null));
        String lamp = syn("Static", "<word>lamp</word><word>light</word>");
        assertEquals(200, status(D + "replace/db(dsS)", lamp));
        assertEquals(200, status(D + "exists/db(dsS)/type(static)", null));
        // The Static body is stored only as the static dictionary, so the dynamic one still does
        // not exist.
        assertEquals(204, status(D + "exists/db(dsS)/type(dynamic)", null));
        assertEquals(XML + lamp, body(D + "read/db(dsS)/type(static)"));
        assertEquals(XML + lamp, body(D + "find/db(dsS)/type(static)?synonym=lamp"));
        // find in the dynamic dictionary does not see words stored only in the static one.
        assertEquals(204, status(D + "find/db(dsS)/type(dynamic)?synonym=lamp", null));
    }

    @Test
    void registerSavesAndAppliesDictionaries() throws Exception
    {
        // The two Dynamic dictionaries of the body are joined into one in their order, and the
        // static one is saved to dictionaries/static-synonyms.xml in the database folder.
        assertEquals(201, status("/admin/register/db(dsR)/dict(all)", "<dictionaries>" + syn("Dynamic", "<word>big</word><word>large</word>")
            + syn("Static", "<word>x</word><word>y</word>") + syn("Dynamic", "<word>small</word><word>tiny</word>") + "</dictionaries>"));
        assertTrue(Files.exists(TestServer.root().resolve("db/dsR/dictionaries/static-synonyms.xml")));
        assertEquals(XML + syn("Dynamic", "<word>big</word><word>large</word>", "<word>small</word><word>tiny</word>"),
            body(D + "read/db(dsR)/type(dynamic)"));
        assertEquals(201, status("/admin/register/db(dsR2)/dict(synonyms)", SOFA));
        assertEquals(XML + SOFA, body(D + "find/db(dsR2)/type(dynamic)?synonym=sofa"));
    }

    @Test
    void searchUsesCustomAndCommonAsComposed() throws Exception
    {
        assertEquals(201, status("/admin/register/db(dsQ)", null));
        assertEquals(200, status(D + "replace/db(dsQ)", SOFA));
        // One document contains "couch" and the other a Cyrillic text, so each query below can
        // match through a different dictionary.
        assertEquals(200, status("/index/put/db(dsQ)/docset", "<docset index=\"main\"><schema><attr id=\"ref\" type=\"Text\" key=\"true\"/></schema>"
            + "<doc event=\"new\"><title>t</title><content>old couch</content><attr id=\"ref\">1</attr></doc>"
            + "<doc event=\"new\"><title>t</title><content>большой диван</content><attr id=\"ref\">2</attr></doc></docset>"));
        for (String q : new String[] { "sofa", "софа" })
        {
            String r = TestServer.call("/search/db(dsQ)", "<search><query>" + q + "</query></search>").body();
            // Each query must match exactly one document: "sofa" through the custom group to "old
            // couch", and the Cyrillic query through a bundled common group.
            assertTrue(r.contains("total=\"1\""), r);
        }

        // only custom: the bundled words are gone; only common: the custom ones are ignored
        assertEquals(201, status("/admin/register/db(dsC)/dynSynonyms(UseOnlyCustom)/dict(synonyms)", SOFA));
        // With UseOnlyCustom the bundled group holding the Cyrillic word is not applied, so find
        // answers 204.
        assertEquals(204, status(D + "find/db(dsC)/type(dynamic)?synonym=софа", null));
        assertEquals(201, status("/admin/register/db(dsO)/dynSynonyms(UseOnlyCommon)/dict(synonyms)", SOFA));
        assertEquals(204, status(D + "find/db(dsO)/type(dynamic)?synonym=sofa", null));
        assertEquals(200, status(D + "find/db(dsO)/type(dynamic)?synonym=софа", null));
        // With UseOnlyCommon the custom SOFA given on register is not applied, and exists reports
        // no custom dynamic dictionary.
        assertEquals(204, status(D + "exists/db(dsO)/type(dynamic)", null));
    }
}
