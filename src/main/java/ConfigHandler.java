/*
 * SAX content handler that turns the deemon configuration XML into Panel and Inst objects,
 * collected in the public panels and insts lists for reading after the parse. Boolean flags record
 * where the parser is: nothing is read until a deemon element opens; inside it, a visual section
 * yields panels with min, max and pref widths and heights plus an id, and an init section yields
 * instances with tcpport, serport and revision strings. startElement clears tmpString and notes
 * the open field, characters adds the text, and endElement stores that text into the object being
 * built.
 */
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler
{

	private MannekeenDeemon Handle=null;
 	public ArrayList<Panel> panels;
 	public ArrayList<Inst> insts;
 	private Panel		tmpPanel=null;
 	private Inst		tmpInst=null;
 	private String		tmpString=null;
 	private String		tmpField=null;
 	/**
 	 * config is set inside deemon, and visual or init inside their sections; visual is tested
 	 * first, so a tag belongs to at most one section.
 	 */
 	private boolean 	config=false;
 	private boolean 	visual=false;
 	private boolean		init=false;
 	/**
 	 * Mark which size section is open, so a width or height tag goes into the matching min, max or
 	 * pref field.
 	 */
 	private boolean		min=false;
 	private boolean		max=false;
 	private boolean		pref=false;
	
	public ConfigHandler(MannekeenDeemon handle)
 	{
 		Handle=handle;
 		panels=new ArrayList<Panel>(5);
 		insts=new ArrayList<Inst>(5);
 	}

  	public void startDocument(){}

  	public void endDocument(){}

	public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attr)
  	{
  		// Cleared at every start tag, so tmpString holds only the text that follows the most
  		// recent opening tag.
  		tmpString="";
  		if(config)
  		{
  			//deemon visal data
	  		if(visual)
	  		{
	  			if(rawName.equals("panel"))tmpPanel=new Panel();
	  			else if(rawName.equals("min"))min=true;
	  			else if(rawName.equals("max"))max=true;
	  			else if(rawName.equals("pref"))pref=true;
	  			
	  			else if(tmpPanel!=null){
		  			// Any other tag inside a panel becomes the pending field; tags outside a panel
		  			// are ignored.
		  			tmpField=rawName;
		  		}
	  		}
	  		//jendine network data
	  		else if(init)
	  		{
	  			if(rawName.equals("instance"))tmpInst=new Inst();
	  			else if(tmpInst!=null)tmpField=rawName;
	  		}
	  		//jendine visual data
	  		else if(rawName.equals("visual"))
	  		{
	  			visual=true;
	  		}
	  		//jendine network data
	  		else if(rawName.equals("init"))
	  		{
	  			init=true;
	  		}
  		}
  		//instance configuration data
  		else if(rawName.equals("deemon")) config=true;
	}

	public void endElement(String nameSpaceURI, String localName, String rawName)
	{
		if(config)
  		{
  			//deemon visal data
	  		if(visual)
	  		{
	  			// Only the end tag matching the last field stores text; e.g. panel, min, width
	  			// "10" gives minWidth=10, then closing min fails the match and clears min.
	  			if(rawName.equals(tmpField)&&tmpPanel!=null)
	  			{
	  				if(rawName.equals("width"))
	  				{
	  					// Text that does not parse as an integer is stored as -1; a width outside
	  					// any min, max or pref section is not stored.
	  					if(min)try{tmpPanel.minWidth=Integer.parseInt(tmpString);}catch(Exception e){tmpPanel.minWidth=-1;}
	  					else if(max) try{tmpPanel.maxWidth=Integer.parseInt(tmpString);}catch(Exception e){tmpPanel.maxWidth=-1;}
	  					else if(pref)try{tmpPanel.prefWidth=Integer.parseInt(tmpString);}catch(Exception e){tmpPanel.prefWidth=-1;}
	  				}
	  				if(rawName.equals("height"))
	  				{
	  					if(min)try{tmpPanel.minHeight=Integer.parseInt(tmpString);}catch(Exception e){tmpPanel.minHeight=-1;}
	  					else if(max) try{tmpPanel.maxHeight=Integer.parseInt(tmpString);}catch(Exception e){tmpPanel.maxHeight=-1;}
	  					else if(pref)try{tmpPanel.prefHeight=Integer.parseInt(tmpString);}catch(Exception e){tmpPanel.prefHeight=-1;}
			  		}
			  		else if(rawName.equals("id")) tmpPanel.Id=tmpString;
	  			}else if(rawName.equals("min"))min=false;	
	  			else if(rawName.equals("max"))max=false;
	  			else if(rawName.equals("pref"))pref=false;
	  			else if(rawName.equals("panel")){panels.add(tmpPanel);tmpPanel=null;}
	  			else if(rawName.equals("visual")) visual=false;
	  		}
	  		//jendine network data
	  		else if(init)
	  		{
	  			// Prints every closing tag inside the init section.
	  			System.out.println(rawName);
	  			if(rawName.equals(tmpField)&&tmpInst!=null)
	  			{
		  			if(rawName.equals("tcpport")) tmpInst.TcpPort=tmpString;
		  			else if(rawName.equals("serport")) tmpInst.SerPort=tmpString;	  			
		  			else if(rawName.equals("revision")) tmpInst.Mannrev=tmpString;	  				  			
	  			}else if(rawName.equals("instance")&&tmpInst!=null){insts.add(tmpInst);tmpInst=null;}
	  			else if(rawName.equals("init")) init=false;
	  		}
	  		//instance configuration data
	  		else if(rawName.equals("deemon")) config=false;
  		}
  	}

  	public void characters(char ch[], int start, int length)
  	{
		// The parser may split an element's text into several chunks; startElement empties
		// tmpString and each chunk is added, so endElement sees the whole text.
		if(length>0)tmpString+=new String(ch, start, length);
  	}

}
