/*
 * Checks SerialThread's packet format in both directions using streams in memory. Status answers
 * are read by the running thread into Motor objects in Response, and a drive command is encoded
 * into an output stream.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class SerialThreadTest {
	@Test
	void decodesStatusAnswers() throws Exception {
		byte[] answers = {
				// motor 5 at -3, capability 40000, stuck with actions pending
				(byte) 0xFE, 20, 5, 125, 127, 1, 64, 56, 2, 0, 0, 0, 0, 0, 2, (byte) 0xFD,
				// motor 6 at 700, capability 1000, all actions complete
				(byte) 0xFE, 20, 6, 60, 5, 2, 104, 7, 0, 0, 0, 0, 0, 0, 1, (byte) 0xFD};
		SerialThread serial = new SerialThread(new MannekeenDeemon(), new ByteArrayInputStream(answers), new ByteArrayOutputStream());
		serial.start();
		// Polls for up to 200 × 10 ms (about 2 s) until both answers are decoded, then stops the
		// thread.
		for (int i = 0; i < 200 && serial.Response.size() < 2; i++) Thread.sleep(10);
		serial.exit();

		Motor first = serial.Response.get(0), second = serial.Response.get(1);
		assertEquals("5 -3 40000 true true", first.Id + " " + first.Position + " " + first.MaxCapability + " " + first.Stuck + " " + first.Working);
		assertEquals("6 700 1000 false false", second.Id + " " + second.Position + " " + second.MaxCapability + " " + second.Stuck + " " + second.Working);
	}

	@Test
	void encodesADriveCommand() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// No input stream is needed, because encoding only writes to the output and the thread is
		// never started.
		new SerialThread(new MannekeenDeemon(), null, output).sendMotorMoveTo(5, 11, 700);

		// FE id 03, coarse 11 + 128 as 7 + 1 bits, rest 700 + 32768 as 7 + 7 + 2 bits, FD
		assertArrayEquals(new byte[] {(byte) 0xFE, 5, 3, 11, 1, 60, 5, 2, (byte) 0xFD}, output.toByteArray());
	}
}
