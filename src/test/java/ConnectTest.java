/*
 * Runs the motor-board process from stubs/MotorBoards.java with motors 1 and 2 at capability 1000,
 * opens the program's window and connects its first row before any test. The tests then drive the
 * row's Connect button and send XML queries over TCP, and they check the answers against what the
 * board process wrote to its log. The process, log file, frame and row are static and shared by
 * all tests. Tests that need other motors call restartBoards and restore the default motors in a
 * finally block, so later tests find the usual setup.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The configured row connected to the motor-board stand-in (stubs/MotorBoards.java) on
 * /tmp/ttyMANN0, and a TCP client on its port 7700.
 */
class ConnectTest {
	/**
	 * The running board process, replaced each time restartBoards runs.
	 */
	private static Process boards;
	/**
	 * Holds both stdout and stderr of the process. log() rereads the whole file, so a search also
	 * matches lines written by earlier tests since the last start.
	 */
	private static File log;
	private static JFrame frame;
	private static MannPanel row;

	/**
	 * Each motor spec reads ID:CAPABILITY, with an optional :stuck or :slow. The method waits for
	 * the "Motor boards" line, polling every 50 ms up to 400 times (about 20 s), and fails with
	 * the log as the message.
	 */
	private static void startBoards(String... motors) throws Exception {
		log = File.createTempFile("boards", ".log");
		log.deleteOnExit();
		// Uses the java launcher of the running JVM to run the source file directly, with the port
		// first and then the motor specs.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/MotorBoards.java", "/tmp/ttyMANN0"));
		command.addAll(Arrays.asList(motors));
		boards = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; !log().contains("Motor boards"); i++) {
			assertTrue(i < 400, log());
			Thread.sleep(50);
		}
	}

	private static void stopBoards() throws Exception {
		// waitFor makes sure the old process has ended before startBoards starts another on the
		// same port.
		boards.destroy();
		boards.waitFor();
	}

	private static String log() throws Exception {
		return new String(Files.readAllBytes(log.toPath()));
	}

	private static String connectButton() {
		// Matches both "Connect" and "Disconnect" by the common ending. get() throws if the row
		// has no such button.
		return Window.all(row, AbstractButton.class).stream().map(AbstractButton::getText).filter(text -> text.endsWith("onnect")).findFirst().get();
	}

	/** Presses the row's Connect, or Disconnect, and returns what the button reads then. */
	private static String press(String revision) throws Exception {
		// The row's second text field holds the revision ("1" in the configured row). It is set on
		// the Swing thread before the click.
		SwingUtilities.invokeAndWait(() -> Window.all(row, JTextField.class).get(1).setText(revision));
		// Window.press waits for doClick on the Swing thread, so the text read next comes after
		// the click's handler.
		Window.press(row, connectButton());
		return connectButton();
	}

	@BeforeAll
	static void start() throws Exception {
		startBoards("1:1000", "2:1000");
		frame = Window.start();
		row = Window.all(frame, MannPanel.class).get(0);
		// Revision "1" connects, so the button must then offer Disconnect.
		assertEquals("Disconnect", press("1"));
	}

	@AfterAll
	static void stop() throws Exception {
		// Disconnects only if still connected, because a press on Connect would connect again.
		if (connectButton().equals("Disconnect")) press("1");
		frame.dispose();
		stopBoards();
	}

	/**
	 * Opens the connection on construction. The 20 s read timeout makes a missing answer fail the
	 * test instead of hanging.
	 */
	private static class Client implements AutoCloseable {
		private final Socket socket = new Socket("localhost", 7700);
		private final BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		Client() throws Exception {
			socket.setSoTimeout(20000);
		}

		void send(String type, String lines) throws Exception {
			// For example, send("PING", null) writes "<QUERY><TYPE>PING</TYPE></QUERY>". Lines are
			// sent Base64-encoded inside DATA.
			String data = lines == null ? "" : "<DATA>" + Base64.getEncoder().encodeToString(lines.getBytes()) + "</DATA>";
			socket.getOutputStream().write(("<QUERY><TYPE>" + type + "</TYPE>" + data + "</QUERY>").getBytes());
		}

		/** The next answer as its status and decoded description. */
		String answer() throws Exception {
			// Each answer must arrive as one line. If a tag is missing, replaceAll returns the
			// line unchanged and decoding it will most likely throw.
			String line = input.readLine();
			String status = line.replaceAll(".*<STATUS>(.*)</STATUS>.*", "$1");
			String description = line.replaceAll(".*<DESCRIPTION>(.*)</DESCRIPTION>.*", "$1");
			return status + " " + new String(Base64.getDecoder().decode(description));
		}

		String query(String type, String lines) throws Exception {
			send(type, lines);
			return answer();
		}

		public void close() throws Exception {
			socket.close();
		}
	}

	@Test
	void connectNeedsTheRevisionAndWorksAgainAfterDisconnect() throws Exception {
		// Connecting in start() must have asked both motors for their status.
		assertTrue(log().contains("status 1 ") && log().contains("status 2 "), log());
		assertEquals("Connect", press("1"));
		// A revision other than "1" must leave the row unconnected.
		assertEquals("Connect", press("9"));
		assertEquals("Disconnect", press("1"));
	}

	@Test
	void pingAnswersPong() throws Exception {
		try (Client client = new Client()) {
			assertEquals("PONG OK", client.query("PING", null));
		}
	}

	@Test
	void statusIsOkWhenIdleAndBusyWhileMotorsMove() throws Exception {
		try (Client client = new Client()) {
			assertEquals("OK JEI", client.query("ROBOTDATA", "1, 0\n"));
			assertEquals("OK Waiting for new data", client.query("STATUS", null));
			// The answer is not read yet. At 500 positions a second, a move of 1000 takes about 2
			// s, so after 300 ms STATUS must report BUSY, and the ROBOTDATA answer follows
			// afterwards.
			client.send("ROBOTDATA", "1, 1000\n");
			Thread.sleep(300);
			assertEquals("BUSY Handling previous request", client.query("STATUS", null));
			assertEquals("OK JEI", client.answer());
		}
	}

	@Test
	void robotDataMovesMotorsWithinTheirRange() throws Exception {
		try (Client client = new Client()) {
			assertEquals("OK JEI", client.query("ROBOTDATA", "1, 600\n2, 300\n"));
			assertTrue(log().contains("status 1 at 600 -> target 600") && log().contains("status 2 at 300 -> target 300"), log());

			// 5000 is above motor 1's capability of 1000 and -50 is below 0. The logged drive
			// values 1000 and 0 show that the program clamps to 0..capability before sending.
			assertEquals("OK JEI", client.query("ROBOTDATA", "1, 5000\n2, -50\n"));
			assertTrue(log().contains("drive 1 1000 -> ") && log().contains("drive 2 0 -> "), log());

			// The split length is one more than the number of "drive 2 " lines. It is compared
			// after the next request to show that no new drive was sent for position 5.
			int drives = log().split("drive 2 ").length;
			assertEquals("OK JEI", client.query("ROBOTDATA", "2, 5\n"));
			Thread.sleep(300);
			assertEquals(drives, log().split("drive 2 ").length);
		}
	}

	@Test
	void robotDataWithoutReadableDataIsAnError() throws Exception {
		try (Client client = new Client()) {
			assertEquals("OK JEI", client.query("ROBOTDATA", "1, 200\n"));
			assertEquals("ERROR No data", client.query("ROBOTDATA", null));
			// Writes data that is not valid Base64 directly, bypassing send.
			client.socket.getOutputStream().write("<QUERY><TYPE>ROBOTDATA</TYPE><DATA>!!!</DATA></QUERY>".getBytes());
			assertEquals("ERROR Couldn't decode input data", client.answer());
			// The connection must still answer after both errors.
			assertEquals("PONG OK", client.query("PING", null));
		}
	}

	/** Disconnects the row, restarts the stand-in with these motors and connects again. */
	private static void restartBoards(String... motors) throws Exception {
		// The row is connected at this point, so this press disconnects it.
		press("1");
		stopBoards();
		startBoards(motors);
		assertEquals("Disconnect", press("1"));
	}

	@Test
	void connectTakesEachMotorFromItsOwnAnswer() throws Exception {
		// Motor 1 answers late, so a second answer of motor 1 is waiting while motor 2 is asked.
		restartBoards("1:1000:slow", "2:500");
		try (Client client = new Client()) {
			assertEquals("OK JEI", client.query("ROBOTDATA", "2, 800\n"));
			// Motor 2 reports capability 500, so 800 is clamped to 500. A drive of 1000 would mean
			// motor 1's late answer had been used.
			assertTrue(log().contains("drive 2 500 -> target 500"), log());
		} finally {
			restartBoards("1:1000", "2:1000");
		}
	}

	@Test
	void robotDataEndsInErrorWithAStuckMotorOnTheLine() throws Exception {
		restartBoards("1:1000", "2:1000:stuck");
		try (Client client = new Client()) {
			// Motor 2 reports stuck, so a request that names only motor 1 also ends in this error.
			assertEquals("ERROR Stuck motors: 2: ", client.query("ROBOTDATA", "1, 400\n"));
			assertEquals("ERROR Stuck motors: 2: ", client.query("ROBOTDATA", "2, 300\n"));
		} finally {
			restartBoards("1:1000", "2:1000");
		}
	}

	@Test
	void robotResetBringsEveryMotorBackToZero() throws Exception {
		try (Client client = new Client()) {
			assertEquals("OK JEI", client.query("ROBOTDATA", "1, 500\n2, 700\n"));
			assertEquals("OK JEI", client.query("ROBOTRESET", null));
			// ROBOTRESET carries no data and must send a reset to every served motor.
			assertTrue(log().contains("reset 1 -> target 0") && log().contains("reset 2 -> target 0"), log());
		}
	}
}
