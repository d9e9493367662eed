package osga.util.ProvaOral.helpers;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import osga.util.ProvaOral.R;
import osga.util.ProvaOral.bean.TracksItem;

/**
 * SAX handler that builds one TracksItem per item element and stores it locally when the item
 * closes.
 */
public class RssParseHandler extends DefaultHandler {

	// =========================================== 
	// Fields 
	// =========================================== 

	private TracksItem item;

	private boolean inItem = false;
	Context context;

	private StringBuilder content = new StringBuilder();

	
	// =========================================== 
	// Constructor
	// =========================================== 
	public RssParseHandler(Context ct) 
	{

		context = ct;
	}

	// =========================================== 
	// Methods 
	// =========================================== 
	@Override 
	public void endDocument() throws SAXException 
	{
		// Nothing to do
	}

	/** Gets be called on opening tags like: 
	 * <tag> 
	 * Can provide attribute(s), when xml was like: 
	 * <tag attribute="attributeValue">*/ 
	@Override 
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		// Text is collected fresh for every element, so endElement sees only the text since the
		// last opening tag.
		content = new StringBuilder();

		// Matches on localName, while enclosure below matches on qName; the two differ when the
		// feed uses namespace prefixes.
		if (localName.equalsIgnoreCase("item")) 
		{
			inItem = true;
			item = new TracksItem(); 
		}
		
		else if("enclosure".equals(qName)){

        // Assumes the enclosure sits inside an item; an enclosure before the first item meets a
        // null item.
        item.setUri(atts.getValue("url"));
        String length = atts.getValue("length");

		// A missing or non-numeric length leaves the size at 0, and the parse goes on to the next
		// items.
		int size = 0;
		try {
			size = Integer.parseInt(length);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

        item.setOriginalContentSize(size);
    }
		
	} 

	/** Gets be called on closing tags like: 
	 * </tag> */ 
	@Override 
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equalsIgnoreCase("title")) 
		{
			// Titles outside an item, such as the channel title, are ignored by the inItem check.
			if(inItem){ item.setDescription(forceUtf8Coding(content.toString()));
				item.setPlaylistId(1L);
				item.setDownload(R.drawable.ic_action_download);
			}

		} 
		else if (localName.equalsIgnoreCase("pubDate")) 
		{
			if (inItem) 
			{
				item.setDate(Utilities.stringToDate(content.toString()));
			}
		}
		else if(localName.equalsIgnoreCase("duration")){
			if(inItem){
				// A duration that is not seconds, MM:SS or HH:MM:SS gets the fallback value from
				// TimeToMilliSeconds.
				item.setDuration((int) Utilities.TimeToMilliSeconds(content.toString()));

			}

		}
		else if (localName.equalsIgnoreCase("item")) 
		{
			inItem = false;
			TracksItem ti = new TracksItem();

			// Points the item at an already downloaded file when one exists for its link.
			String filePath = Utilities.getFilePathFromLink(context, item.getUri());
           if(filePath != null){
			   item.setFilePath(filePath);
		   }

           // Add the item when no local one has this uri, otherwise update it
           if(!ti.localItemByField(context, "uri", item.getUri())){
				item.addItem(context);
			}

			else {
           		item.updateItem(context);

			}

		}

	} 

	/** Gets be called on the following structure: 
	 * <tag>characters</tag> */ 
	@Override 
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Characters may arrive in several chunks for one element, so they are appended rather
		// than assigned.
		for(int i = start;  i < (length + start);i++){
			content.append(ch[i]);

		}

	}
	
	/**
	 * Reinterprets text read as ISO-8859-1 as UTF-8 bytes, because RssReader forces that encoding
	 * on the input; "Ã©" becomes "é". Below API 19 the text is returned unchanged.
	 */
	private String forceUtf8Coding(String string) {
		String result;
		if (Build.VERSION.SDK_INT >= 19) {
			return new String(string.getBytes(StandardCharsets.ISO_8859_1),
					StandardCharsets.UTF_8);
		} else {
			result = string;
		}
		return result;
	}

}
