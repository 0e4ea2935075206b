/*
 * Collects the text of TYPE and DATA elements nested in a QUERY element from SAX events and passes
 * it to MannInst.HandleQuery when the QUERY closes. startElement and endElement track depth in
 * level1 and level2, and characters appends text only while level2 points at a field. For example,
 * a QUERY holding TYPE text a and DATA text b yields a, b, null, null, null.
 */
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	private MannekeenDeemon Handle = null;
	private MannInstance MannInst = null;

	private int Id;

	private String[] lev1 = {"QUERY"};
	private int level1 = -1;

	private String[] lev2 = {"TYPE", "DATA"};
	private int level2 = -1;

	/**
	 * Slots are indexed by position in lev2, so only slots 0 and 1 are ever filled and the rest
	 * stay null.
	 */
	private String[] fields = {null, null, null, null, null};

	public XMLHandler(MannekeenDeemon Deemon, MannInstance Mann, int Id) {
		Handle = Deemon;
		this.Id = Id;
		MannInst = Mann;
	}

	@Override
	public void startDocument() {
		System.out.println("Start of document");
	}

	@Override
	public void endDocument() {
		System.out.println("End of document");
	}

	@Override
	public void startElement(String nmspace, String lclname, String prefixed, Attributes atbts) {
		System.out.println("begin: " + prefixed);
		if(level1 == -1)
		{
			for(int i = 0; i < lev1.length; i++)
			{
				if(prefixed.equals(lev1[i]))
				{
					level1 = i;
					fields = new String[fields.length];
				}
			}
		}
		else
		{
			if(level2 == -1)
			{
				for(int i = 0; i < lev2.length; i++)
				{
					if(prefixed.equals(lev2[i]))
					{
						level2 = i;
					}
				}
			}
		}
	}

	@Override
	public void endElement(String nmspace, String lclname, String prefixed) {
		System.out.println("end: " + prefixed);
		if(level2 != -1)
		{
			if(prefixed.equals(lev2[level2]))
			{
				level2 = -1;
			}
			else
			{
				// When a different tag closes while a field is open, such as a child element
				// inside DATA, that field's text is discarded.
				fields[level2] = null;
				level2 = -1;
			}
		}
		else
		{
			if(level1 != -1)
			{
				if(prefixed.equals(lev1[level1]))
				{
					level1 = -1;
					// startElement clears the fields when a QUERY starts, so a field missing from
					// this query stays null.
					MannInst.HandleQuery(fields);
				}
				else
				{
					// A stray end tag at QUERY depth ends the query without passing it on.
					level1 = -1;
				}
			}
		}
	}

	@Override
	public void characters(char[] chrs, int start, int len) {
		if(level2 != -1)
		{
			// The parser may split the text across calls, so each piece is added to the field.
			fields[level2] = (fields[level2] == null ? "" : fields[level2]) + new String(chrs,start,len);
			System.out.println(fields[level2]);
		}
	}
}
