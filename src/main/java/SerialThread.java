/*
 * Frames motor commands for a serial link and runs a reader loop that picks status replies out of
 * the incoming bytes. The send methods build byte arrays framed by PACK_START and PACK_END and
 * write them through sendBuffer. The encode helpers pack numbers into 7-bit groups and mask each
 * byte they write to 0..127, so payload bytes cannot match the two framing bytes, which both have
 * the top bit set. run() gathers input in a fixed buffer, scans it for 16-byte frames and hands
 * status answers to HandleStatus, which decodes each one into a Motor appended to the public
 * Response list. The loop repeats until exit() sets the volatile Exit flag.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SerialThread extends Thread {
	private MannekeenDeemon Handle;

	// Serial data I/O
	private OutputStream output = null;
	private InputStream input = null;

	// Response from slaves
	public ArrayList<Motor> Response;
	/**
	 * Set to true only while HandleStatus appends to Response; this class never reads it.
	 */
	private boolean ResponseLock = false;

	// Exit flag
	private volatile boolean Exit = false;

	/** Protocol **/
	private static final byte PACK_START = (byte) 0xFE;
	private static final byte PACK_END = (byte) 0xFD;


	private static final byte PACK_ID_DRIVE_TIME = 1;
	private static final byte PACK_ID_DRIVE_END = 2;
	private static final byte PACK_ID_DRIVE_COORD = 3;
	private static final byte PACK_ID_GET_STATUS = 4;
	private static final byte PACK_ID_RESET = 5;
	private static final byte PACK_ID_STOP = 6;


	private static final byte PACK_ID_STATUS_ANS = 20;

	private static final byte PROTOCOL_ACTIONS_COMPLETE_BIT = 0x01;
	private static final byte PROTOCOL_STUCK_BIT = 0x02;

	/**
	 * Bias constants: 32768 and 128 turn signed values into unsigned ones before encoding, and
	 * decoding subtracts them again.
	 */
	private static int INT16_SHIFT = (Short.MAX_VALUE + 1);
	private static int INT8_SHIFT = (Byte.MAX_VALUE + 1);

	public SerialThread (MannekeenDeemon deemon, InputStream input, OutputStream output) {
		Handle = deemon;

		this.input = input;
		this.output = output;

		Response = new ArrayList<Motor>(10);
	}

	private static byte getSubByte(byte[] packet, int offset) {
		return packet[offset];
	}

	private static void encodeSubByte(byte[] packet, int offset, byte val) {
		packet[offset] = (byte) (val & 0x7f);
	}

	private static byte getInt8_t(byte[] packet, int offset) {
		return (byte) (getUint8_t(packet, offset) - INT8_SHIFT);
	}

	private static int getUint8_t(byte[] packet, int offset) {
		// The low 7 bits come from the first byte and bit 7 from the second, e.g. bytes 72 and 1
		// give 72 + 128 = 200.
		return (packet[offset] & 0x7f) + ((packet[offset + 1] & 0x01) << 7);
	}

	private static void encodeInt8_t(byte[] packet, int offset, byte val) {
		// Adds 128, so -5 is sent as 123 (bytes 123, 0), and getInt8_t subtracts 128 to get -5
		// back.
		encodeUint8_t(packet, offset, val + INT8_SHIFT);
	}

	private static void encodeUint8_t(byte[] packet, int offset, int val) {
		System.out.println(" encoding uint8, " + val);

		packet[offset + 0] = (byte) (val & 0x7f);
		packet[offset + 1] = (byte) ((val >> 7) & 0x1);
	}

	private static int getUint16_t(byte[] packet, int offset) {
		// Three bytes carry bits 0-6, 7-13 and 14-15 of a 16-bit value.
		return (packet[offset + 0] & 0x7f) + ((packet[offset + 1] & 0x7f) << 7) + ((packet[offset + 2] & 0x03) << 14);
	}

	private static int getInt16_t(byte[] packet, int offset) {
		return getUint16_t(packet, offset) - INT16_SHIFT;
	}

	private static void encodeUint16_t(byte[] packet, int offset, int val) {
		packet[offset + 0] = (byte) (val & 0x7f);
		packet[offset + 1] = (byte) ((val >> 7) & 0x7f);
		packet[offset + 2] = (byte) ((val >> 14) & 0x03);
	}

	private static void encodeInt16_t(byte[] packet, int offset, int val) {
		// Example: -1 becomes 32767 and is encoded as 127, 127, 1; getInt16_t gives 127 + 16256 +
		// 16384 - 32768 = -1.
		encodeUint16_t(packet, offset, val + INT16_SHIFT);
	}

	private static int getUint32_t(byte[] packet, int offset) {
		return packet[offset + 0] + (packet[offset + 1] << 7) + (packet[offset + 2] << 14) + (packet[offset + 3] << 21) + (packet[offset + 4] << 28);
	}

	private static void encodeUint32_t(byte[] packet, int offset, int val) {
		packet[offset + 0] = (byte) (val & 0x7f);
		packet[offset + 1] = (byte) ((val / (1 << 7)) & 0x7f);
		packet[offset + 2] = (byte) ((val / (1 << 7) / (1 << 7)) & 0x7f);
		packet[offset + 3] = (byte) ((val / (1 << 7) / (1 << 7) / (1 << 7)) & 0x7f);
		packet[offset + 4] = (byte) ((val / (1 << 7) / (1 << 7) / (1 << 7) / (1 << 7)) & 0x7f);
	}

	// Send a drive-to-coordinate command to a motor
	// 0xFE [ID 1] [PACK_ID_DRIVE_COORD 1] [coarse int8 2] [rest int16 3] 0xFD
	public void sendMotorMoveTo(int id, int coarse, int rest) {
		byte[] msg = new byte[9];

		msg[0] = PACK_START;
		encodeSubByte(msg, 1, (byte) id);
		msg[2] = PACK_ID_DRIVE_COORD;
		// coarse is cut to a byte first, so values outside -128..127 wrap before the bias is
		// added.
		encodeInt8_t(msg, 3, (byte) coarse);
		encodeInt16_t(msg, 5, rest);
		msg[8] = PACK_END;

		if (Handle.Debug) {
			for (int i = 0; i < 9; i++)
				System.out.print(" " + msg[i]);
			System.out.println("");
		}

		sendBuffer(msg);
	}

	/**
	 * Write errors are only logged; the caller gets no signal that the frame was lost.
	 */
	public void sendBuffer(byte[] buf) {
		try {
			output.write(buf);
			output.flush();
		} catch (Exception e) {
			System.out.println("ERROR: could not write to COM port");
		}
	}

	public void sendStatusRequest(int id) {
		// Status requests and resets carry no payload, so their frames are four bytes: start, id,
		// command, end.
		byte[] msg = new byte[4];

		msg[0] = PACK_START;
		msg[1] = (byte) id;
		msg[2] = PACK_ID_GET_STATUS;
		msg[3] = PACK_END;

		sendBuffer(msg);
	}

	public void sendReset(int id) {
		byte[] msg = new byte[4];

		msg[0] = PACK_START;
		msg[1] = (byte) id;
		msg[2] = PACK_ID_RESET;
		msg[3] = PACK_END;

		sendBuffer(msg);
	}

	// Main loop
	@Override
	public void run() {
		int cnt = 0;

		byte[] buf = new byte[1024];

		while (!Exit) {
			// Read data from serial port
			try {
				// New bytes go after the cnt bytes already buffered. The -1 that read returns at
				// end of stream is clamped to 0, so cnt never goes down, and an exception leaves
				// cnt unchanged.
				cnt += Math.max(0, input.read(buf, cnt, 1024 - cnt));
			} catch (Exception e) {}

			// Check for packets and handle them
			while (cnt >= 16) {
				if (buf[0] == PACK_START && buf[15] == PACK_END) {
					switch (getSubByte(buf, 1))
					{
					case PACK_ID_STATUS_ANS:
						HandleStatus(buf);

						for (int i = 0; i < cnt - 16; i++) {
							buf[i] = buf[i + 16];
						}
						cnt -= 16;
						break;
					default:
						// Remove next byte from queue
						for (int i = 0; i < cnt - 1; i++) {
							buf[i] = buf[i + 1];
						}
						cnt -= 1;
					}
				} else {
					// Remove next byte from queue
					for (int i = 0; i < cnt - 1; i++) {
						buf[i] = buf[i + 1];
					}
					cnt -= 1;
				}
			}

			try {
				// A 10 ms pause between passes paces the loop.
				sleep(10);
			} catch (Exception e) {}
		}
	}

	private void HandleStatus(byte[] buf) {
		if (Handle.Debug) {
			System.out.println("Handling response");
			System.out.print("##DEBUG");
			for (int i = 0; i < 16; i++) {
				System.out.print(": " + buf[i]);
			}
			System.out.println();
		}

		// Status frame payload: id at 2, signed position in 3-5, unsigned capability in 6-8 and
		// state flags at 14.
		Motor mot = new Motor();
		mot.Id = getSubByte(buf, 2);
		mot.Position = getInt16_t(buf, 3);
		mot.MaxCapability = getUint16_t(buf, 6);

		// Bit 0x02 marks the motor stuck; bit 0x01 means its actions are complete, so Working is
		// its inverse.
		byte state = getSubByte(buf, 14);
		if ((state & PROTOCOL_STUCK_BIT) == PROTOCOL_STUCK_BIT) {
			mot.Stuck = true;
		} else {
			mot.Stuck = false;
		}
		if ((state & PROTOCOL_ACTIONS_COMPLETE_BIT) == PROTOCOL_ACTIONS_COMPLETE_BIT) {
			// All done
			mot.Working = false;
		} else {
			mot.Working = true;
		}

		ResponseLock = true;
		// Each reply adds a new Motor, and this class never removes entries, so repeated replies
		// for one motor appear as separate items.
		Response.add(mot);
		ResponseLock = false;
	}

	public void exit() {
		// This takes effect only at the next check of the outer loop in run().
		Exit = true;
	}
}
