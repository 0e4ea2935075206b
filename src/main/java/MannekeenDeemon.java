/*
 * Runs a Swing window that manages instance rows, each holding a TCP port field, a serial port
 * choice and a revision field. main builds the object and queues run on the Swing event thread.
 * There it lists the serial ports, loads window sizes from config/DeemonSetup.xml, builds the
 * window, then adds one prefilled row for each instance entry in the same file. The Add and Exit
 * buttons and the window's close box come back through ButtonAction and windowClosing. Rows are
 * tracked in MannList and taken out through remPanel, and Exit removes all of them before ending
 * the process.
 */
import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalBorders;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MannekeenDeemon implements Runnable, ButtonAction, WindowListener {
	public final static int _versionMain =2;
	public final static int _versionSub = 0;
	public final static String _author = "Jane Roe";
	public final static String _mailto = "jroe@mail.example";
	
	/**
	 * Reference to this same object, set by setHandle; it is passed as the target of button
	 * listeners, config handlers, the window listener and each MannPanel.
	 */
	private MannekeenDeemon Handle=null;
	/**
	 * One MannPanel per row currently shown, in the order added; Exit empties it.
	 */
	private ArrayList<MannPanel> MannList=null;
	/**
	 * Names of the serial ports found by readPorts, offered in every row's serial port combo box.
	 */
	private ArrayList<String> SerialPorts=null;
	
	private JFrame MainWindow=null;
	private JTextArea LogText=null;
	private JPanel InstPanel=null;
	
	/**
	 * Size settings for the main window, the instance list, the log area and each row, filled by
	 * readWindowConfig from the config or from defaults; createMainWindow and addPanel read them,
	 * so they must be set first.
	 */
	private Panel MainWindowPanel=null;
	private Panel InstPanelPanel=null;
	private Panel LogTextPanel=null;
	private Panel MannInstancePanel=null;
	
	/**
	 * Last row id handed out; it only grows, so an id is not reused after its row is removed.
	 */
	private int IdCounter=0;
	/**
	 * When true, every log message is also printed to the console; setHandle turns it on.
	 */
	public boolean Debug;
	
	public static void main(String args[]) {
		System.out.println("MannekeenDeemon started");
		System.out.println("author: "+_author);
		System.out.println("mailto: "+_mailto);
		System.out.println("version: "+_versionMain+"."+_versionSub);
		
		// setHandle has to come before run, because run passes Handle to every listener and
		// handler it creates; invokeLater then runs run on the Swing event thread.
		MannekeenDeemon handle=new MannekeenDeemon();
		handle.setHandle(handle);
		SwingUtilities.invokeLater(handle);
	}
	
	public void run() {
		// LogText does not exist yet, so this goes to the console, and is printed twice while
		// Debug is on.
		AppendToLog("Starting initialization process\n");
		
		// The lists must exist before readPorts fills SerialPorts and readInitConfig adds rows to
		// MannList.
		MannList=new ArrayList<MannPanel>(5);
		SerialPorts=new ArrayList<String>(5);
		readPorts();
		// Order matters: createMainWindow needs the sizes read here, and it builds InstPanel,
		// which the rows from readInitConfig are added to.
		readWindowConfig();
		// Set before any frame or dialog is created, so the window gets look-and-feel decorations.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		createMainWindow();
		readInitConfig();
		
		AppendToLog("MannekeenDeemon started\n");
		AppendToLog("author: "+_author+"\n");
		AppendToLog("mailto: "+_mailto+"\n");
		AppendToLog("version: "+_versionMain+"."+_versionSub+"\n");
		AppendToLog("\n");
		AppendToLog("Initialization complete \n");
	}
	
	private void setHandle(MannekeenDeemon handle) {
		Handle=handle;
		Debug=true;
	}
	
	/**
	 * Writes to the window's log area once createMainWindow has made it, and to the console before
	 * that; with Debug on, a message sent before the window exists is printed twice.
	 */
	public void AppendToLog(String msg) {
		if(LogText!=null) LogText.append(msg);
		else AppendToConsole(msg);
		
		if(Debug) AppendToConsole(msg);
	}
	
	public void AppendToConsole(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * Keeps only serial ports, in the order the enumeration returns them, and also prints each
	 * kept name to standard output.
	 */
	public void readPorts() {
		Enumeration portList=CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier tmpPort=null;
		
		AppendToConsole("===Found following ports===");
		while(portList.hasMoreElements()) {
			if(portList!=null) tmpPort=(CommPortIdentifier)portList.nextElement();
			else break;
			
			if(tmpPort.getPortType()==CommPortIdentifier.PORT_SERIAL) {
				SerialPorts.add(tmpPort.getName());
				System.out.println(tmpPort.getName());
			}
		}
		AppendToConsole("===========================");
	}
	
	/**
	 * Each setting comes from a config panel entry whose Id matches exactly; a later entry with
	 * the same Id replaces an earlier one, and unknown Ids are ignored.
	 */
	public void readWindowConfig() {
		// Set when the reader cannot be created, the file cannot be opened or no panel entries
		// were parsed; every setting then falls back to its default. A parse error alone is only
		// logged.
		boolean loadDefaults=false;
		
		// With the defaults, min, max and preferred are the same, so each area has a fixed size;
		// the main window, for example, is 800x300.
		int mainDefWidth=800;
		int mainDefHeight=300;
		
		int instDefWidth=750;
		int instDefHeight=150;
		
		int logDefWidth=750;
		int logDefHeight=100;

		int instPanelDefWidth=750;
		int instPanelDefHeight=25;
		
		XMLReader xr=null;
		try {
			xr=XMLReaderFactory.createXMLReader();
		}
		catch(Exception e) {
			loadDefaults=true;
		}
		ConfigHandler handler=new ConfigHandler(Handle);
		
		xr.setErrorHandler(handler);
		xr.setContentHandler(handler);
		
		FileInputStream fis=null;
		
		try {
			fis=new FileInputStream("config/DeemonSetup.xml");
		}
		catch(Exception e) {
			loadDefaults=true;
		}
		try {
			xr.parse(new InputSource(fis));
		}
		catch(Exception e) {
			AppendToLog("Error occurred while parsing\n");
		}
		try {fis.close();} catch(Exception e) {}

		if(handler.panels.size()==0) loadDefaults=true;
		
		if(loadDefaults==false) {
			for(int i=0; i<handler.panels.size(); i++) {
				if(handler.panels.get(i).Id.equals("MainWindow")) {
					MainWindowPanel=handler.panels.get(i);
					AppendToConsole("===Found MainWindow sizes from config===");
					AppendToConsole("Min :"+MainWindowPanel.minWidth+"x"+MainWindowPanel.minHeight);
					AppendToConsole("Max :"+MainWindowPanel.maxWidth+"x"+MainWindowPanel.maxHeight);
					AppendToConsole("Pref:"+MainWindowPanel.prefWidth+"x"+MainWindowPanel.prefHeight);
					AppendToConsole("========================================");
				}
				else if(handler.panels.get(i).Id.equals("InstPanel")) {
					InstPanelPanel=handler.panels.get(i);
					AppendToConsole("===Found InstPanel sizes from config===");
					AppendToConsole("Min :"+InstPanelPanel.minWidth+"x"+InstPanelPanel.minHeight);
					AppendToConsole("Max :"+InstPanelPanel.maxWidth+"x"+InstPanelPanel.maxHeight);
					AppendToConsole("Pref:"+InstPanelPanel.prefWidth+"x"+InstPanelPanel.prefHeight);
					AppendToConsole("=======================================");
				}
				else if(handler.panels.get(i).Id.equals("LogPanel")) {
					LogTextPanel=handler.panels.get(i);
					AppendToConsole("===Found LogPanel sizes from config===");
					AppendToConsole("Min :"+LogTextPanel.minWidth+"x"+LogTextPanel.minHeight);
					AppendToConsole("Max :"+LogTextPanel.maxWidth+"x"+LogTextPanel.maxHeight);
					AppendToConsole("Pref:"+LogTextPanel.prefWidth+"x"+LogTextPanel.prefHeight);
					AppendToConsole("======================================");
				}
				else if(handler.panels.get(i).Id.equals("MannInstance")) {
					MannInstancePanel=handler.panels.get(i);
					AppendToConsole("===Found MannInstance sizes from config===");
					AppendToConsole("Min :"+MannInstancePanel.minWidth+"x"+MannInstancePanel.minHeight);
					AppendToConsole("Max :"+MannInstancePanel.maxWidth+"x"+MannInstancePanel.maxHeight);
					AppendToConsole("Pref:"+MannInstancePanel.prefWidth+"x"+MannInstancePanel.prefHeight);
					AppendToConsole("==========================================");
				}
			}
		}
		
		// An area missing from the config gets its own default, so a config may set only some of
		// the four.
		if(loadDefaults==true || MainWindowPanel==null) {
			MainWindowPanel=new Panel();
			MainWindowPanel.minWidth=mainDefWidth;
			MainWindowPanel.maxWidth=mainDefWidth;
			MainWindowPanel.prefWidth=mainDefWidth;
			MainWindowPanel.minHeight=mainDefHeight;
			MainWindowPanel.maxHeight=mainDefHeight;
			MainWindowPanel.prefHeight=mainDefHeight;
		}
		if(loadDefaults==true || InstPanelPanel==null) {
			InstPanelPanel=new Panel();
			InstPanelPanel.minWidth=instDefWidth;
			InstPanelPanel.maxWidth=instDefWidth;
			InstPanelPanel.prefWidth=instDefWidth;
			InstPanelPanel.minHeight=instDefHeight;
			InstPanelPanel.maxHeight=instDefHeight;
			InstPanelPanel.prefHeight=instDefHeight;
		}
		if(loadDefaults==true || LogTextPanel==null) {
			LogTextPanel=new Panel();
			LogTextPanel.minWidth=logDefWidth;
			LogTextPanel.maxWidth=logDefWidth;
			LogTextPanel.prefWidth=logDefWidth;
			LogTextPanel.minHeight=logDefHeight;
			LogTextPanel.maxHeight=logDefHeight;
			LogTextPanel.prefHeight=logDefHeight;
		}
		if(loadDefaults==true || MannInstancePanel==null) {
			MannInstancePanel=new Panel();
			MannInstancePanel.minWidth=instPanelDefWidth;		
			MannInstancePanel.maxWidth=instPanelDefWidth;
			MannInstancePanel.prefWidth=instPanelDefWidth;
			MannInstancePanel.minHeight=instPanelDefHeight;
			MannInstancePanel.maxHeight=instPanelDefHeight;
			MannInstancePanel.prefHeight=instPanelDefHeight;
		}
	}

	/**
	 * Parses the same file again, this time for instance entries, and adds one prefilled row per
	 * entry in file order; no entries means the window starts with no rows.
	 */
	public void readInitConfig() {
		AppendToConsole("Reading initial conditions for instance");
		boolean loadDefaults=true;
		
		XMLReader xr=null;
		try {
			xr=XMLReaderFactory.createXMLReader();
		}
		catch(Exception e) {
			loadDefaults=true;
		}
		ConfigHandler handler=new ConfigHandler(Handle);
		
		xr.setErrorHandler(handler);
		xr.setContentHandler(handler);
		
		FileInputStream fis=null;
		
		try {
			fis=new FileInputStream("config/DeemonSetup.xml");
		}
		catch(Exception e) {
			loadDefaults=true;
		}
		try {
			xr.parse(new InputSource(fis));
		}
		catch(Exception e) {
			AppendToLog("Error occurred while parsing\n");
		}
		try {fis.close();} catch(Exception e) {}
		
		for(int i=0; i<handler.insts.size(); i++) {
			Inst inst=handler.insts.get(i);
			addPanel(inst.TcpPort, inst.SerPort, inst.Mannrev);
			AppendToConsole("===Found Initial mannekeen configuration===");
			AppendToConsole("TcpPort : "+inst.TcpPort);
			AppendToConsole("SerPort : "+inst.SerPort);
			AppendToConsole("Revision: "+inst.Mannrev);
			AppendToConsole("===========================================");
		}
	}
	
	public void createMainWindow() {
		JFrame frame=new JFrame("MannekeenDeemon v"+_versionMain);
		// Closing does not end the program by itself; the window listener registered below sends
		// it to windowClosing, and so to Exit, which removes the rows first.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		AppendToLog("Setting MainWindow size from config file\n");
		// Opens at screen position 64,64 with the preferred size.
		frame.setBounds(64, 64, MainWindowPanel.prefWidth, MainWindowPanel.prefHeight);
		frame.setMinimumSize(new Dimension(MainWindowPanel.minWidth,MainWindowPanel.minHeight));
		frame.setMaximumSize(new Dimension(MainWindowPanel.maxWidth, MainWindowPanel.maxHeight));
		frame.setPreferredSize(new Dimension(MainWindowPanel.prefWidth, MainWindowPanel.prefHeight));
		
		JButton addButton=new JButton("Add");
		// The number given to each ButtonListener is the type passed back to ButtonAction: 1 adds
		// a row and 0 exits.
		addButton.addActionListener(new ButtonListener<MannekeenDeemon>(Handle,1));
		JButton exitButton=new JButton("Exit");
		exitButton.addActionListener(new ButtonListener<MannekeenDeemon>(Handle,0));
		
		JPanel panel=new JPanel();
		GroupLayout layout=new GroupLayout(panel);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		panel.setLayout(layout);
		frame.add(panel);
		
		InstPanel=new JPanel();
		// Rows stack from top to bottom; the scroll pane around them is sized from the InstPanel
		// settings.
		InstPanel.setLayout(new BoxLayout(InstPanel, BoxLayout.Y_AXIS));
		InstPanel.setBackground(Color.white);
		InstPanel.setBorder(MetalBorders.getDesktopIconBorder());
		JScrollPane attachInstPanel=new JScrollPane(InstPanel);		
		attachInstPanel.setMinimumSize(new Dimension(InstPanelPanel.minWidth,InstPanelPanel.minHeight));
		attachInstPanel.setMaximumSize(new Dimension(InstPanelPanel.maxWidth,InstPanelPanel.maxHeight));
		attachInstPanel.setPreferredSize(new Dimension(InstPanelPanel.prefWidth,InstPanelPanel.prefHeight));
		
		// From here on AppendToLog writes into this read-only area; 2 rows by 10 columns only sets
		// the text area's own preferred size, while the scroll pane is sized from the log
		// settings.
		LogText=new JTextArea(2,10);
		LogText.setBorder(MetalBorders.getTextFieldBorder());
		LogText.setEditable(false);
		JScrollPane attachLogText=new JScrollPane(LogText);
		attachLogText.setMinimumSize(new Dimension(LogTextPanel.minWidth,LogTextPanel.minHeight));
		attachLogText.setMaximumSize(new Dimension(LogTextPanel.maxWidth,LogTextPanel.maxHeight));
		attachLogText.setPreferredSize(new Dimension(LogTextPanel.prefWidth,LogTextPanel.prefHeight));
		
		// Horizontally, the button pair, the list and the log share one left-aligned column;
		// vertically, the buttons sit side by side, then come the list and then the log.
		GroupLayout.SequentialGroup hGroup=layout.createSequentialGroup();
		hGroup.addGroup(layout.createParallelGroup().addGroup(layout.createSequentialGroup()
				.addComponent(addButton)
				.addComponent(exitButton))
		.addComponent(attachInstPanel)
		.addComponent(attachLogText)
		);
		layout.setHorizontalGroup(hGroup);
		
		GroupLayout.SequentialGroup vGroup=layout.createSequentialGroup();
		vGroup.addGroup(layout.createParallelGroup().addComponent(addButton)
				.addComponent(exitButton));
		vGroup.addComponent(attachInstPanel);
		vGroup.addComponent(attachLogText);
		layout.setVerticalGroup(vGroup);
		
		frame.addWindowListener(Handle);
		frame.setVisible(true);
	}
	
	/**
	 * Builds one row and appends it to MannList and to the window. The id is raised first, so the
	 * first row is 1; after adding 1, 2 and 3 and removing 2, the next row gets 4.
	 */
	private MannPanel addPanel() {
		IdCounter+=1;
		
		AppendToLog("main: Adding MannPanel "+IdCounter+"\n");
		
		MannPanel mannPanel=new MannPanel(Handle,IdCounter);
		
		MannList.add(mannPanel);
		
		// Row size comes from the MannInstance settings, 750x25 by default.
		mannPanel.setMaximumSize(new Dimension(MannInstancePanel.maxWidth,MannInstancePanel.maxHeight));
		mannPanel.setMinimumSize(new Dimension(MannInstancePanel.minWidth,MannInstancePanel.minHeight));
		mannPanel.setPreferredSize(new Dimension(MannInstancePanel.prefWidth,MannInstancePanel.prefHeight));
		mannPanel.setBorder(MetalBorders.getDesktopIconBorder());
		mannPanel.setLayout(new BoxLayout(mannPanel, BoxLayout.X_AXIS));
		
		JLabel l1=new JLabel(" "+IdCounter+": ");
		JLabel l2=new JLabel(" TCP Port ");
		JTextField tcpPort=new JTextField();
		tcpPort.setMinimumSize(new Dimension(50, 25));
		tcpPort.setMaximumSize(new Dimension(50, 25));
		tcpPort.setPreferredSize(new Dimension(50, 25));
		JLabel l3=new JLabel(" Serial Port ");
		JComboBox serialPort=new JComboBox();
		// When no serial ports were found, the combo box stays empty.
		if(SerialPorts.size()>0) {
			for(int i=0; i<SerialPorts.size(); i++) {
				serialPort.addItem(SerialPorts.get(i));
			}
		}
		JLabel l4=new JLabel(" Mannekeen rev. ");
		JTextField mannRev=new JTextField();
		JButton send=new JButton("Connect");
		// Connect sends type 0 and Remove sends type 1 to this row's MannPanel.
		send.addActionListener(new ButtonListener<MannPanel>(mannPanel,0));
		JButton remove=new JButton("Remove");
		remove.addActionListener(new ButtonListener<MannPanel>(mannPanel,1));
		
		// Hands the row its own reference, its two text fields, its combo box and its Connect
		// button.
		mannPanel.setHandles(mannPanel,tcpPort , serialPort, mannRev, send);
		
		mannPanel.add(l1);
		mannPanel.add(l2);
		mannPanel.add(tcpPort);
		mannPanel.add(l3);
		mannPanel.add(serialPort);
		mannPanel.add(l4);
		mannPanel.add(mannRev);
		mannPanel.add(send);
		mannPanel.add(remove);
		
		InstPanel.add(mannPanel);
		// Hiding and then showing InstPanel makes Swing lay it out again and repaint it, so the
		// new row appears at once.
		InstPanel.setVisible(false);
		InstPanel.setVisible(true);
		return mannPanel;
	}
	
	private void addPanel(String tcpPort, String serialPort, String mannRev) {
		MannPanel mannPanel=addPanel();
		// Fills the new row's fields from the config entry, and the refresh below shows the filled
		// values.
		mannPanel.setText(tcpPort, serialPort, mannRev);
		InstPanel.setVisible(false);
		InstPanel.setVisible(true);
	}
	
	/**
	 * Takes a row out of both the window and MannList; a row that is not in the list only causes a
	 * log line, not an exception.
	 */
	public void remPanel(MannPanel mannPanel) {
		try {
			InstPanel.remove(mannPanel);
		}
		catch(Exception e) {
			AppendToLog("Couldn't remove Instance Panel\n");
		}
		if(MannList.remove(mannPanel)) AppendToLog("main: MannPanel "+mannPanel.PanelId+" successfully removed from list\n");
		else AppendToLog("main: Couldn't remove MannPanel "+mannPanel.PanelId+" from list\n");
		
		InstPanel.setVisible(false);
		InstPanel.setVisible(true);
	}

	/**
	 * Type 0 exits and type 1 adds an empty row; any other value does nothing.
	 */
	@Override
	public void ButtonAction(int type) {
		if(type==0) {
			Exit();
		}
		else if(type==1) {
			addPanel();
		}
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
		
	}

	/**
	 * This is the only window event that is acted on; the other listener methods are empty.
	 */
	@Override
	public void windowClosing(WindowEvent arg0) {
		Handle.Exit();
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
		
	}
	
	/**
	 * Removes each row through its own Remove action, the same path as clicking Remove, then ends
	 * the JVM with status 0.
	 */
	private void Exit() {
		AppendToLog("Exiting\n");
		AppendToConsole("Panels: "+MannList.size());
		if(MannList.isEmpty()==false) {
			// each Remove action takes the panel out of MannList
			for(int i=0; MannList.isEmpty()==false; ) {
				// Always index 0, because i never changes; the loop ends only when every row has
				// taken itself out of the list.
				MannList.get(i).ButtonAction(1);
			}	
		}
		System.exit(0);
	}
}
