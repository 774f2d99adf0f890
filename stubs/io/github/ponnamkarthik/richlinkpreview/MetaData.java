package io.github.ponnamkarthik.richlinkpreview;

/** Stand-in for the link preview library's page summary: what RichLinkView shows of a page. */
public class MetaData {
    public String url;
    public String title;
    public String description;
}
