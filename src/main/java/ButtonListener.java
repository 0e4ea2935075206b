/*
 * Forwards each Swing action event to its handler's ButtonAction, passing the integer id fixed at
 * construction.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonListener <T extends ButtonAction> implements ActionListener
{
	private T	Handle=null;
	private int 	Id;
	
	public ButtonListener(T handle, int id)
	{
		Handle	= handle;
		Id	= id;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Handle.ButtonAction(Id);
	}
}
