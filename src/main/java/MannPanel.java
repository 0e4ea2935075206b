/*
 * Swing panel for one robot instance, with port and revision fields and two buttons reported
 * through ButtonAction. Button 0 toggles between building a MannInstance from the field values and
 * closing it; button 1 closes it and asks MannekeenDeemon to remove the panel. setHandles must run
 * before any button press or setText, because the fields start null. While connected, the input
 * fields are locked.
 */
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MannPanel extends JPanel implements ButtonAction
{
	private MannekeenDeemon		Handle		= null;
	private MannPanel		PanelHandle	= null;
	private MannInstance    	MannInst	= null;

	public final int 	PanelId;
	private JTextField	TcpPortField	= null;
	private JComboBox	SerPortField	= null;
	private JTextField	RevisionField	= null;

	private JButton		ConnectButton	= null;
	/**
	 * True only after a MannInstance was built without error; it decides whether button 0 connects
	 * or disconnects.
	 */
	private boolean 	Connected;
	
	public MannPanel(MannekeenDeemon handle, int id)
  	{
		Handle = handle;
		PanelId = id;
	}
	
	public void setHandles(MannPanel panel, JTextField tcp, JComboBox ser, JTextField rev, JButton but)
	{
		PanelHandle=panel;
		TcpPortField=tcp;
		SerPortField=ser;
		RevisionField=rev;
		ConnectButton=but;
		Connected=false;
  	}

	private void connect()
	{
		Handle.AppendToLog(PanelId+": "+"Trying to connect \n");

		Handle.AppendToLog(PanelId+": "+"Creating MannInstance\n");
		// The port is passed as text and parsed inside MannInstance, where a bad value shows up as
		// an error.
		MannInst=new MannInstance(Handle, PanelId, TcpPortField.getText(), SerPortField.getSelectedItem().toString(), RevisionField.getText());
		
		// A failed instance is closed and dropped, so the panel stays disconnected with editable
		// fields.
		if(MannInst.ErrorOccurred())
		{
			Handle.AppendToLog(PanelId+": "+"Couldn't create MannInstance check log\n");
			MannInst.Close();
			MannInst=null;
		}
		else
		{
			TcpPortField.setEditable(false);
			SerPortField.setEnabled(false);
			RevisionField.setEditable(false);
      			ConnectButton.setText("Disconnect");
			Connected=true;			
		}
	}
	
	public void setText(String tcp, String ser, String rev)
	{
  		TcpPortField.setText(tcp);
  		SerPortField.setSelectedItem(ser);
  		RevisionField.setText(rev);
  	}
	
	private void disconnect()
	{
		Handle.AppendToConsole("Disconnectiong "+PanelId);
		if(MannInst!=null)MannInst.Close();
		TcpPortField.setEditable(true);
		SerPortField.setEnabled(true);
		RevisionField.setEditable(true);
      		ConnectButton.setText("Connect");                                                             
		Connected=false;
	}
	
	/**
	 * Id 1 closes the connection and removes the panel; id 0 toggles the connection state.
	 */
	public void ButtonAction(int id)
  	{
    		if(id==1) 
    		{
    			disconnect();      			
      			Handle.remPanel(PanelHandle);
    		}
    		else if(id==0&Connected) disconnect();
    		else if(id==0&!Connected) connect();
  	}
}
