// Stand-in for the mannequin's motor boards, a device that is not rebuilt here. It makes a
// pseudo-terminal pair with socat, serves the motors named on its command line on one end with
// SerialThread's protocol, and leaves the other end, PORT, to the program.
// Usage: java stubs/MotorBoards.java PORT ID:CAPABILITY[:stuck|:slow] ...
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class MotorBoards {
	// A motor moves one position every 2 ms, 500 a second.
	private static final long NANOS_PER_STEP = 2000000;

	private static class Motor {
		int capability, position, target;
		boolean stuck, slow;
		long time = System.nanoTime();

		void update() {
			long now = System.nanoTime(), steps = (now - time) / NANOS_PER_STEP;
			if (stuck || position == target) {
				time = now;
				return;
			}
			time += steps * NANOS_PER_STEP;
			position += (int) Math.max(-steps, Math.min(steps, target - position));
		}
	}

	private static final Map<Integer, Motor> motors = new HashMap<Integer, Motor>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			String[] spec = args[i].split(":");
			Motor motor = new Motor();
			motor.capability = Integer.parseInt(spec[1]);
			motor.stuck = spec.length > 2 && spec[2].equals("stuck");
			motor.slow = spec.length > 2 && spec[2].equals("slow");
			motors.put(Integer.parseInt(spec[0]), motor);
		}
		Path own = Paths.get(args[0] + ".boards");
		Files.deleteIfExists(own);
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + args[0], "pty,raw,echo=0,link=" + own).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!Files.exists(own)) Thread.sleep(50);
		InputStream input = new FileInputStream(own.toFile());
		OutputStream output = new FileOutputStream(own.toFile());
		System.out.println("Motor boards " + motors.keySet() + " on " + args[0]);

		byte[] buf = new byte[1024];
		int cnt = 0;
		while (true) {
			int read = input.read(buf, cnt, buf.length - cnt);
			if (read < 0) return;
			cnt += read;
			// Drive packets are 9 bytes, status requests and resets 4: FE id type ... FD.
			for (int len; cnt >= 4 && cnt >= (len = buf[2] == 3 ? 9 : 4); ) {
				if (buf[0] == (byte) 0xFE && buf[len - 1] == (byte) 0xFD) handle(buf, output);
				else len = 1;
				System.arraycopy(buf, len, buf, 0, cnt - len);
				cnt -= len;
			}
		}
	}

	private static void handle(byte[] packet, OutputStream output) throws Exception {
		int id = packet[1];
		Motor motor = motors.get(id);
		// A motor that is not served gives no answer.
		if (motor == null) return;
		motor.update();
		if (packet[2] == 3) {
			int rest = (packet[5] & 0x7f) + ((packet[6] & 0x7f) << 7) + ((packet[7] & 0x03) << 14) - 32768;
			motor.target = Math.max(0, Math.min(motor.capability, rest));
			System.out.println("drive " + id + " " + rest + " -> target " + motor.target);
		} else if (packet[2] == 5) {
			motor.target = 0;
			System.out.println("reset " + id + " -> target 0");
		} else if (packet[2] == 4) {
			// A slow motor answers each status request 400 ms late.
			if (motor.slow) Thread.sleep(400);
			System.out.println("status " + id + " at " + motor.position + " -> target " + motor.target);
			int position = motor.position + 32768, capability = motor.capability;
			// A stuck motor has given up its move, so it reports its actions complete.
			int state = (motor.position == motor.target || motor.stuck ? 1 : 0) | (motor.stuck ? 2 : 0);
			output.write(new byte[] {(byte) 0xFE, 20, (byte) id, (byte) (position & 0x7f), (byte) ((position >> 7) & 0x7f),
					(byte) ((position >> 14) & 0x03), (byte) (capability & 0x7f), (byte) ((capability >> 7) & 0x7f),
					(byte) ((capability >> 14) & 0x03), 0, 0, 0, 0, 0, (byte) state, (byte) 0xFD});
			output.flush();
		}
	}
}
