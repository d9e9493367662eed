/*
 * Parses an RSS feed with a namespace-aware SAX parser that opens the URL given as system id
 * itself. Each event goes to RssParseHandler, which stores or updates every item through the
 * Context. getItems runs on the calling thread and passes on any parser, I/O or setup exception.
 */
package osga.util.ProvaOral.helpers;

import android.content.Context;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

// ===========================================
// RssReader Class
// ===========================================
public class RssReader
{
    private String rssUrl;
    Context context;

    public RssReader(Context ct, String rssUrl)
    {
        this.rssUrl = rssUrl;
        context = ct;
    }

    public void getItems() throws Exception
    {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // Do not resolve external entities from the feed
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser sp = spf.newSAXParser();
        RssParseHandler rpash = new RssParseHandler(this.context);
        InputSource inputSource = new InputSource(this.rssUrl);

         // One char per byte, which the handler's title recoding turns back into UTF-8 text.
         inputSource.setEncoding("ISO-8859-1");
        sp.parse(inputSource, rpash);

    }
}
