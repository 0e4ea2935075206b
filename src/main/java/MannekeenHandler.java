/*
 * A SAX handler that tracks its place among the mannekeen, unit, id and motor elements with flags,
 * and gathers the current element's text in tmpString. Once a unit's id text equals MannRev
 * exactly, each motor value in that unit is parsed into Motors. Closing that unit sets done.
 */
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// Collects the motor ids of the unit whose id matches MannRev
public class MannekeenHandler extends DefaultHandler {
	private MannekeenDeemon Handle=null;
	private String MannRev=null;
	
	public ArrayList<Integer> Motors=null;
	
	private String tmpString=null;
	private String tmpField=null;
	
	private boolean mannekeen=false;
	private boolean unit=false;
	private boolean id=false;
	private boolean done=false;
	
	public MannekeenHandler(MannekeenDeemon handle, String MannRev)  {
		Handle=handle;
		this.MannRev=MannRev;
		Motors=new ArrayList<Integer>(50);
	}
	
	public void startDocument() {}
	
	public void endDocument() {}
	
	/**
	 * Each branch waits only for the next expected element (mannekeen, then unit, then id, then
	 * motor), and tmpField records which element to read at its end.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		tmpString="";
		if(mannekeen==false || done==true) {
			if(qName.equals("mannekeen")) {
				mannekeen=true;
			}
		}
		else if(unit==false || done==true) {
			if(qName.equals("unit")) {
				unit=true;
			}			
		}
		else if(id==false) {
			if(qName.equals("id")) {
				tmpField="id";
			}
		}
		else {
			if(qName.equals("motor")) {
				tmpField="motor";
			}			
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) {
		if(mannekeen==true && done==false) {
			// The id text is not trimmed, so "<id> 3 </id>" does not match revision 3.
			if(unit==true && qName.equals(tmpField) && done==false) {
				if(id==true) {
					if(qName.equals("motor")) {
						try {
							// Values that are not whole numbers, including padded ones, are
							// dropped.
							Motors.add(new Integer(tmpString));
						}
						catch(Exception e) {}
					}
				}
				else if(qName.equals("id") && tmpString.equals(MannRev)) id=true;
			}
			else if(qName.equals("unit") && id==true) {
				done=true;
				id=false;
				unit=false;
				mannekeen=false;
			}
			else if(qName.equals("unit")) {
				unit=false;
			}
			else if(qName.equals("mannekeen")) {
				mannekeen=false;
			}
		}
	}
	
	/**
	 * Adds each text chunk to the element's text, emptied by startElement, for endElement to read;
	 * ignored once done.
	 */
	public void characters (char[] ch, int start, int length) {
		if(done==true) return;
		tmpString+=new String(ch, start, length);
	}
}
