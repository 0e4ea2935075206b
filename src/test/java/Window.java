import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program through MannekeenDeemon.main and reads or presses its window's
 * components on the Swing thread.
 */
class Window {
	static JFrame start() throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		MannekeenDeemon.main(new String[0]);
		// main hands run() to invokeLater, so this waits until the window is built and filled.
		SwingUtilities.invokeAndWait(() -> {});
		for (Frame frame : Frame.getFrames())
			if (!before.contains(frame)) return (JFrame) frame;
		throw new AssertionError("no window opened");
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(all((Container) child, type));
		}
		return found;
	}

	static AbstractButton button(Container root, String text) {
		for (AbstractButton button : all(root, AbstractButton.class))
			if (button.getText().equals(text)) return button;
		throw new AssertionError("no button " + text);
	}

	static void press(Container root, String text) throws Exception {
		AbstractButton button = button(root, text);
		SwingUtilities.invokeAndWait(button::doClick);
	}
}
