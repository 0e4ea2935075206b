/*
 * Serves clients of one ServerSocket one at a time and parses each burst of received text as an
 * XML document whose queries go to XMLHandler. run() accepts a connection and stays in IOHandle
 * until that socket is closed. Answer writes a RESULT reply to whichever socket is current, and
 * IOHandle nulls Sock when it finishes, so Answer and run() then see no connection. An idle
 * timeout in IOHandle both closes the socket and ends the thread.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SocketThread extends Thread {
	private MannekeenDeemon Handle = null;
	private MannInstance MannHandle = null;

	private volatile boolean Exit;
	private int Id;
	private String MannRev;
	private ServerSocket ServSock = null;
	private Socket Sock = null;

	private String data;

	public SocketThread(MannekeenDeemon deemon, MannInstance mannHandle, ServerSocket sock,
			int id, String mannRev) {
		Handle = deemon;
		MannHandle = mannHandle;


		MannRev = mannRev;
		Id = id;
		this.ServSock = sock;

		Exit = false;
	}

	@Override
	public void run() {
		while (Exit != true) {
			Handle.AppendToLog(Id + ": Waiting for connection\n");

			try {
				// If accept throws, Sock keeps the null set at the end of the previous IOHandle,
				// so the block below is skipped and the loop retries.
				Sock = ServSock.accept();
			} catch (Exception e) {}

			// Handle connection
			if (Sock != null) {
				try {
					System.out.println(Sock.getKeepAlive());
				} catch (Exception e) {
					System.out.println("ERROR");
				}
				Handle.AppendToLog(Id + ": Connection established\n");
				IOHandle();
			}
		}

		System.out.println("TIMER END: " + System.nanoTime());
		Handle.AppendToConsole(Id + ": Loop finished");
	}

	// Socket communication
	private void IOHandle() {
		MannHandle.swapSockHandles();

		OutputStream oStream = null;
		InputStream iStream = null;
		InputSource source = null;

		int timeout = 0;


		try {
			Sock.setKeepAlive(false);
		} catch (Exception e) {}

		try {
			oStream = Sock.getOutputStream();
			iStream = Sock.getInputStream();
			source = new InputSource(iStream);
		} catch (Exception e) {}

		XMLReader xmlReader = null;

		try {
			xmlReader = XMLReaderFactory.createXMLReader();
		} catch (Exception e) {}

		// Do not resolve external entities or DTDs from received data
		if (xmlReader != null) {
			// Each feature is set in its own try, so a parser that rejects one still gets the
			// rest.
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {}
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {}
			try {
				xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {}
		}

		XMLHandler dataHandler = new XMLHandler(Handle, MannHandle, Id);
		xmlReader.setErrorHandler(dataHandler);
		xmlReader.setContentHandler(dataHandler);



		int avail = 0;
		int oldAvail = 0;

		// Loop till the connection is closed
		while (Sock.isClosed() == false) {

			// Read in data once the available amount has stopped growing
			try {
				avail = iStream.available();
			} catch (Exception e) {}

			// Reading waits until two polls 100 ms apart report the same nonzero count, e.g. 40
			// then 40; a count still rising, such as 40 then 80, waits another poll.
			if(avail > 0 && avail == oldAvail) {
				System.out.println(avail +"  " + oldAvail);
				byte[] dat = new byte[1024];

				try {
					// At most 1024 bytes are taken per burst, and avail is replaced by the count
					// actually read.
					avail = iStream.read(dat);
				} catch (Exception e) {}

				String msg = new String(dat,0,avail);

				System.out.println(msg);



				StringReader SReader = new StringReader(msg);

				try {
					// Each burst is parsed as a whole document, so a query must arrive in one
					// burst; only a successful parse resets the idle counter.
					xmlReader.parse(new InputSource(SReader));
					timeout = 0;
					System.out.println("TIMER BEGIN: " + System.nanoTime());
				} catch (Exception e) {
					System.out.println("Error occurred while parsing");
				}
			}

			oldAvail = avail;

			// The counter rises once per 100 ms poll, so 600 polls without a successful parse come
			// to about a minute.
			timeout++;

			if (timeout > 600) {
				try {
					oStream.close();
					iStream.close();
					Sock.close();
					// Exit is set here, so a timeout ends the accept loop in run() and not just
					// this connection.
					Exit = true;
				} catch (Exception e) {
					System.out.println("Error occurred while closing socket and input");
				}
			}

			try {
				sleep(100);
			} catch (Exception e) {}
		}

		// Nulling Sock makes Answer skip writing and lets run() detect a failed accept.
		Sock = null;
	}

	public void Answer(String code, String desc) {
		// code and desc are inserted as given, and the newline ends the reply.
		String data = "<RESULT><STATUS>" + code + "</STATUS><DESCRIPTION>" + desc + "</DESCRIPTION></RESULT>";
		data += "\n";
		System.out.println(data);

		// Check if the socket is open
		if (Sock != null) {

			OutputStream oStream = null;

			try {
				oStream = Sock.getOutputStream();
			} catch (Exception e) {}

			// Write answer if any
			if (oStream != null) {
				try {
					oStream.write(data.getBytes());
				} catch (Exception e) {}
			}
		}
	}


	public void exit() {
		Exit = true;
		// interrupt() cuts short a pending sleep, so the Exit flag is checked sooner.
		interrupt();
	}
}
