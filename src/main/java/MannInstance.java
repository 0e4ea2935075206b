/*
 * Runs one robot connection: the constructor opens a TCP server socket and a serial port, reads
 * motor ids for the given revision from config/MannekeenSetup.xml, and polls each motor over a
 * SerialThread until it answers. Each setup step catches its own failure and sets Error, so later
 * steps still run; at the end a SocketThread is started if nothing failed, otherwise Close runs.
 * Incoming commands reach HandleQuery, which answers through SockHandle0 and starts a
 * ProcessThread sharing MotorList and SerialHandle for reset and move requests. Close stops every
 * thread and releases both ports.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;

import net.iharder.Base64;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MannInstance {

	private MannekeenDeemon Handle;
	
	private String	TcpPort;
	private String	SerPort;
	private String	MannRev;
	private int	Id;
	/**
	 * Set by any failed setup step and cleared only by ClearError; MannPanel reads it through
	 * ErrorOccurred right after construction.
	 */
	private boolean	Error;
    	    		
    	private ServerSocket	ServSock;
	    	
	/**
	 * SockHandle1 is the thread listening on ServSock; swapSockHandles moves it into SockHandle0,
	 * which every HandleQuery answer goes through.
	 */
	private SocketThread 	SockHandle0=null;
	private SocketThread 	SockHandle1=null;    		
	private SerialThread 	SerialHandle=null;
    	private ProcessThread 	ProcessHandle=null;
    	
    	private CommPortIdentifier	CommId;
        private SerialPort  		Comm;
        private ArrayList<Motor>	MotorList;
    	
    	/**
    	 * Command names matched by index in HandleQuery: 0 PING, 1 ROBOTRESET, 2 ROBOTDATA, 3
    	 * STATUS.
    	 */
    	private String[] types=new String[]{"PING", "ROBOTRESET", "ROBOTDATA", "STATUS"};
        
    	
	public MannInstance(MannekeenDeemon handle, int id, String tcpport, String serport, String mannrev)
  	{
  		Error=false;
  		
  		Handle	= handle;
		TcpPort	= tcpport;
		SerPort	= serport;
		MannRev	= mannrev;
		Id	= id;
		
		// open servsocket
		try{ServSock=new ServerSocket(Integer.parseInt(TcpPort));}
		catch(Exception e)
		{
			Error=true;
			Handle.AppendToLog(Id+": Couldn't open tcp socket server on port: "+TcpPort+"\n");
		}

		// accept waits at most 10000 ms before throwing.
		try{ServSock.setSoTimeout(10000);}
		catch(Exception e){Error=true;Handle.AppendToLog(Id+": Couldn't set timeout\n");}

		// 512*1024 requests a 524288 byte receive buffer for accepted sockets.
		try{ServSock.setReceiveBufferSize(512*1024);}
		catch(Exception e){Error=true;Handle.AppendToLog(Id+": Couldn't set buffer size\n");}

		// open serialport
		try
		{
  			CommId= CommPortIdentifier.getPortIdentifier(SerPort);
      			// Opens the port under an owner name that includes Id, waiting up to 1000 ms if
      			// another owner holds it.
      			Comm=(SerialPort) CommId.open("MannekeenDeemon:MannInstance"+Id, 1000);
		}
	    	catch(Exception e) {Handle.AppendToLog(Id+": Couldn't open serial port\n");Error=true;}

		try{Thread.sleep(10);}catch(Exception e){}
	    	
		try
		{
      			// 38400 baud, 8 data bits, 1 stop bit, no parity; the 1000 ms receive timeout lets
      			// reads return when no byte arrives.
      			Comm.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      			Comm.enableReceiveTimeout(1000);
		}
	    	catch(Exception e){Handle.AppendToLog(Id+": Couldn't set serial port parameters\n");Error=true;}

		// Determine mannekeen hardware
		MotorList=new ArrayList<Motor>(50);
		XMLReader xml=null;
		
		try	{xml=XMLReaderFactory.createXMLReader();}
		catch (Exception e) {Error=true;}
		
		// The handler is given MannRev; its Motors list supplies the motor ids polled below, and
		// an empty list counts as a failure.
		MannekeenHandler mannhandle=new MannekeenHandler(Handle, MannRev);
		xml.setErrorHandler(mannhandle);
        	xml.setContentHandler(mannhandle);
        	FileInputStream stream=null;
        	
        	try{stream=new	FileInputStream("config/MannekeenSetup.xml");}
		catch (Exception e) {Error=true;}
        	
        	try{xml.parse(new InputSource(stream));}
        	catch (Exception e){Handle.AppendToLog("Error occurred while parsing\n");}
        	try{stream.close();}catch(Exception e){}

		if(mannhandle.Motors.size()==0)
		{Error=true;Handle.AppendToLog(Id+": Couldn't find needed mannekeen descriptor from config\n");}
		else
		{
			
			// SerialThread owns both serial streams and puts the Motor objects it receives into
			// its Response list, which the loop below scans.
			try{SerialHandle=new SerialThread(Handle, Comm.getInputStream(), Comm.getOutputStream());SerialHandle.start();}
			catch(Exception e){Error=true;Handle.AppendToLog(Id+": Couldn't create SerialThread\n");}
			
			if(SerialHandle!=null)
			{
				int pos;

				// For each id: send a status request, then check Response up to 100 times at 50 ms
				// intervals, about 5 seconds per motor.
				for(int i=0;i<mannhandle.Motors.size();i++)
				{
					//sendi status queryt
					SerialHandle.sendStatusRequest(mannhandle.Motors.get(i));
					
					// wait until response
					for(pos=0;pos<100;pos++)
					{
						// jei yra atsakymu gauta pazimeti motoru
						for(int j=0;j<SerialHandle.Response.size();j++)
						{
							Motor motor=SerialHandle.Response.get(j);
							
							if(motor.Id==mannhandle.Motors.get(i))
							{
								// EndPoint starts at the reported Position, so a freshly found
								// motor has no pending move.
								motor.EndPoint=motor.Position;
								
								if(!MotorList.isEmpty())
								{
									boolean listed=false;
									// listed is set when the Id is already in MotorList, and k
									// jumps past the end to leave the loop.
									for(int k=0;k<MotorList.size();k++)
									{
										if(MotorList.get(k).Id==motor.Id)
										{
											listed=true;
											k=MotorList.size()+1;
										}
									}
									
									if(!listed)MotorList.add(motor);
								}
								else MotorList.add(motor);
								
								// Leaves the wait loop; the loop's increment makes pos 102, so the
								// pos==100 test below is true only on timeout.
								pos=101;
								
								//atspausdinama apie ka buvo gauta
								if(Handle.Debug==true)
								{
									System.out.println("###########");
									System.out.println("Found motor");
									System.out.println("Id: "+motor.Id);
									System.out.println("Position: "+motor.Position);
									System.out.println("EndPoint: "+motor.EndPoint);
									System.out.println("Capability: "+motor.MaxCapability);
									System.out.println("Stuck: "+motor.Stuck);
									System.out.println("Working: "+motor.Working);
									System.out.println("###########");
								}
								
								// Removing the entry and stepping j back keeps the scan on the
								// element that moved into slot j.
								SerialHandle.Response.remove(j);
								j--;

								// Ends the scan of Response once it has been emptied.
								if(SerialHandle.Response.isEmpty())j=1;
							}
						}
						
						try{Thread.sleep(50);}catch(Exception e){}
						//pakartoti query
						if((pos+1)%5==0)SerialHandle.sendStatusRequest(mannhandle.Motors.get(i));
					}
					
					// A timeout marks the instance failed, yet the remaining motors are still
					// polled.
					if(pos==100)
					{
						Error=true;
						Handle.AppendToLog("Some motors didn't respond");
						Handle.AppendToConsole("Some motors didn't respond");
					}
				}
			}
			
			System.out.println("We have "+MotorList.size()+" motors.");
		}
		
		// start networking thread
   		if(!Error){SockHandle1=new SocketThread(Handle, this, ServSock, Id, MannRev);SockHandle1.start();ProcessHandle=null;}
  		else Close();
	}

	/**
	 * Moves the listening thread into SockHandle0 for answering, then starts a new SocketThread on
	 * the same server socket for the next connection.
	 */
	public void swapSockHandles()
	{
		SockHandle0=SockHandle1;
		SockHandle1=new SocketThread(Handle, this, ServSock, Id, MannRev);
		SockHandle1.start();
	}

	/**
	 * Blocks until a client connects or the 10 s timeout passes; the returned socket is not kept
	 * and any exception is ignored.
	 */
	public void Accept()
	{
  		try{ServSock.accept();}
  		catch(Exception e){}
  	}

	public boolean ErrorOccurred()
	{
  		return Error;
  	}

	public void ClearError()
	{
  		Error=false;
  	}

	/**
	 * Reports whether ServSock is bound, not whether a client is connected.
	 */
	public boolean Connected()
	{	
		return ServSock.isBound();
	}

	/**
	 * fields[0] holds the command name and fields[1] a Base64 payload; each reply is a type string
	 * plus Base64 text sent through SockHandle0.
	 */
	public void HandleQuery(String[] fields)
	{
		System.out.println("Handle query:#"+fields[0]+"#:#"+fields[1]+"#");
		
		if(fields[0]!=null)
		{
			if(fields[0].equals(types[0]))//PING
			{
				SockHandle0.Answer("PONG", Base64.encodeBytes("OK".getBytes()));
			}
			else if(fields[0].equals(types[1]))//ROBOTRESET
			{
				Handle.AppendToConsole("RESTART");
				
				// A running processor is stopped first so only the ProcessThread started below
				// works on the motors.
				if(ProcessHandle!=null)
				{
					if(ProcessHandle.Running)
					{
						ProcessHandle.exit();
						ProcessHandle=null;
					}
				}
				
				// aprasinejimas visu motoru grazinant vidurin i nuli
				for(int i=0;i<MotorList.size();i++)
				{
					System.out.println(MotorList.get(i).Id);
					SerialHandle.sendReset(MotorList.get(i).Id);
					MotorList.get(i).EndPoint = 0;
					MotorList.get(i).Position= -20;
					MotorList.get(i).Stuck    = false;
			 		MotorList.get(i).Working  = true;
				}
				
				// laukiama kol vyksta aprasinejimas
				try{Thread.sleep(5000);}catch(Exception e){}
				// Drops serial replies that arrived during the 5 second wait, so the new processor
				// does not read them.
				SerialHandle.Response.clear();

				// startuojamas procesorius
				ProcessHandle=new ProcessThread(Handle, this, SockHandle0, SerialHandle, MotorList, Id);
				ProcessHandle.start();
			}
			else if(fields[0].equals(types[2]))//ROBOTDATA
			{
				if(fields[1]!=null)
				{
					// parse data on base64
					boolean parse=false;
					String data=null;
					
					// A payload that is not valid Base64 leaves data null, which yields a
					// "Couldn't decode" error reply.
					try	{data=new String(Base64.decode(fields[1]));}
					catch (Exception e) { data=null;}
					
					if(data!=null)
					{
						// check it processor is free
						if(ProcessHandle!=null)
						{
								//if processor running
								if(ProcessHandle.Running)
									SockHandle0.Answer("BUSY", Base64.encodeBytes("Processing previous request".getBytes()));
								else parse = true;
						} else parse = true;
						
						// process request
						if(parse)
						{
							// Stale serial replies are cleared after the move commands are queued
							// and before the processor starts.
							parse=parseData(data);
							SerialHandle.Response.clear();
							
							if(parse)
							{
								// start processor
								ProcessHandle=new ProcessThread(Handle, this, SockHandle0, SerialHandle, MotorList, Id);
								ProcessHandle.start();								
							}
							else
								SockHandle0.Answer("ERROR", Base64.encodeBytes("Couldn't parse input data".getBytes()));
						}
					}
					else
						SockHandle0.Answer("ERROR", Base64.encodeBytes("Couldn't decode input data".getBytes()));
				}
				else
					SockHandle0.Answer("ERROR", Base64.encodeBytes("No data".getBytes()));
			}
			else if(fields[0].equals(types[3]))//STATUS
        	{
        		// STATUS answers OK when no processor exists or it has finished, dropping a
        		// finished one, and BUSY while it runs.
        		if(ProcessHandle==null)// host aint send any request so proceesor not exists
        		{
        			SockHandle0.Answer("OK", Base64.encodeBytes("Waiting for new data".getBytes()));
        		}
        		else// processor exists
        		{
        			if(ProcessHandle.Running)// if processor is running
            		{
            			SockHandle0.Answer("BUSY", Base64.encodeBytes("Handling previous request".getBytes()));
            		}
        			else
        			{
        				//processor exists but is not running therefore destroy it
        				ProcessHandle=null;
        				SockHandle0.Answer("OK", Base64.encodeBytes("Waiting for new data".getBytes()));
        			}
        		}
        	}
		}
	}
	
	/**
	 * Reads data line by line as "id, position" pairs, sends a move command for each known motor
	 * whose target differs enough, and updates its EndPoint and Working. Returns true at end of
	 * input and false only if reading fails; bad lines are skipped.
	 */
	public boolean parseData(String data)
	{
		String[] fields=null;
		String line=null;
		StringReader sreader=null;
		BufferedReader reader=null;
		int motId;
		int pos;
		
		try
		{
			sreader=new StringReader(data);
			reader=new BufferedReader(sreader);
		}catch(Exception e){return false;}
	
		while(true)
		{
			try{line=reader.readLine();}
			catch(Exception e){return false;}
			
			if(line==null)return true;
			else
			{
				// Splits on comma plus space: "3, 120" gives ["3", "120"], while "3,120" gives one
				// field and is skipped.
				fields=line.split(", ");
				motId=-1;pos=-1;
				if(fields.length<2)continue;
				Handle.AppendToConsole("split: #"+fields[0]+"##"+fields[1]+"#");
				
				try
				{
					motId=Integer.parseInt(fields[0]);
					pos=Integer.parseInt(fields[1]);
				}
				catch(Exception e){}
				
				// A failed parse leaves -1, so such lines are skipped; a position of exactly -1 is
				// skipped too, while other negatives reach the clamp below.
				if( (motId>0)&(pos!=-1) )
				{
					for(int i=0;i<MotorList.size();i++)
					{
						if(MotorList.get(i).Id==motId)
						{
							Motor mot=MotorList.get(i);
							// Small changes are ignored: with Position 100, a target of 105 sends
							// nothing, while 120 sends a move.
							if ( Math.abs(mot.Position-pos)>8  ) 
							{
								//dirbti
								if( mot.MaxCapability>=pos & pos>=0 )
								{
									Handle.AppendToConsole("GOTO: "+motId+" : "+pos);
									
									mot.EndPoint=pos;
									mot.Working=true;	
									SerialHandle.sendMotorMoveTo(motId, 11, pos);
								}
								else if( mot.MaxCapability<pos )
								{
									Handle.AppendToConsole("GOTO: "+motId+" : "+pos);
									
									mot.EndPoint=mot.MaxCapability;
									mot.Working=true;									
									SerialHandle.sendMotorMoveTo(motId, 11, mot.EndPoint);
								}
								else if( pos<0 )
								{
									Handle.AppendToConsole("GOTO: "+motId+" : "+pos);									
									
									mot.EndPoint=0;
									mot.Working=true;								
									SerialHandle.sendMotorMoveTo(motId, 11, 0);
								}
							}
						}
					}
				}
			}}}

	/**
	 * Each shutdown step has its own try, so a null or failing handle does not stop the rest; the
	 * constructor also calls this after a failed setup.
	 */
	public void Close()
  	{
		System.out.println("Closing processes");
		try{ProcessHandle.exit();}
		catch(Exception e){}

		System.out.println("Closing serialthread");
		try{SerialHandle.exit();}
		catch(Exception e){}
		
		System.out.println("Closing networkthread");
		try{SockHandle0.exit();}
		catch(Exception e){}
		try{SockHandle1.exit();}
		catch(Exception e){}

		System.out.println("Closing networksocket");
  		try{ServSock.close();}
  		catch(Exception e){}

		System.out.println("Closing commport");
    		try{Comm.close();}
    		catch(Exception e){}

		System.out.println("All closed");
    		// Clearing the references releases the ports and threads for garbage collection.
    		SerialHandle=null;
    		Comm=null;
    		Handle=null;
    		ServSock=null;
  	}
}
