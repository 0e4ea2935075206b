/*
 * Tests the program's window as built by Window.start, which runs main and returns the new frame:
 * its size limits, scroll panes, the configured row, and the Add and Remove buttons. Two SAX
 * handlers are also fed inline XML through parse, to show how ConfigHandler treats a size that is
 * not a number and which motors MannekeenHandler keeps. Each test that opens a window has it
 * disposed afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class MannekeenDeemonTest {
	/**
	 * Stays null in the handler tests, which open no window, so close() skips dispose.
	 */
	private JFrame frame;

	@AfterEach
	void close() {
		if (frame != null) frame.dispose();
	}

	/**
	 * Returns the row's first label, then its first and second text fields. The second text field
	 * is the one ConnectTest fills with the revision.
	 */
	private static String[] fields(MannPanel row) {
		List<JTextField> texts = Window.all(row, JTextField.class);
		return new String[] {Window.all(row, JLabel.class).get(0).getText(), texts.get(0).getText(), texts.get(1).getText()};
	}

	@Test
	void startOpensTheConfiguredWindowAndRow() throws Exception {
		frame = Window.start();

		assertEquals(new Rectangle(64, 64, 900, 400), frame.getBounds());
		assertEquals(new Dimension(800, 300), frame.getMinimumSize());
		assertEquals(new Dimension(1600, 1000), frame.getMaximumSize());
		List<JScrollPane> panes = Window.all(frame, JScrollPane.class);
		assertEquals(new Dimension(850, 200), panes.get(0).getPreferredSize());
		assertEquals(new Dimension(850, 120), panes.get(1).getPreferredSize());
		List<MannPanel> rows = Window.all(frame, MannPanel.class);
		assertEquals(1, rows.size());
		assertEquals(new Dimension(850, 30), rows.get(0).getPreferredSize());
		// Rows are labelled " n: ", counting from 1. The configured row has 7700, the port the
		// ConnectTest client connects to, and revision 1.
		assertEquals(Arrays.asList(" 1: ", "7700", "1"), Arrays.asList(fields(rows.get(0))));
	}

	@Test
	void addAddsANumberedEmptyRow() throws Exception {
		frame = Window.start();

		Window.press(frame, "Add");
		List<MannPanel> rows = Window.all(frame, MannPanel.class);
		assertEquals(2, rows.size());
		// A new row takes the next number, 2, with both fields empty.
		assertEquals(Arrays.asList(" 2: ", "", ""), Arrays.asList(fields(rows.get(1))));
	}

	@Test
	void removeTakesTheRowOut() throws Exception {
		frame = Window.start();

		Window.press(Window.all(frame, MannPanel.class).get(0), "Remove");
		assertEquals(0, Window.all(frame, MannPanel.class).size());
	}

	/**
	 * Feeds the XML string to the handler with a SAX reader, so each test can check the handler's
	 * fields afterwards.
	 */
	private static void parse(DefaultHandler handler, String xml) throws Exception {
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	void configHandlerStoresMinusOneForASizeThatIsNotANumber() throws Exception {
		ConfigHandler handler = new ConfigHandler(null);
		parse(handler, "<deemon><visual><panel><id>LogPanel</id><min><width>wide</width><height>40</height></min>"
				+ "</panel></visual></deemon>");

		assertEquals("LogPanel", handler.panels.get(0).Id);
		// "wide" cannot be parsed as a number, so the width is stored as -1 while the height 40 is
		// kept.
		assertEquals(-1, handler.panels.get(0).minWidth);
		assertEquals(40, handler.panels.get(0).minHeight);
	}

	@Test
	void mannekeenHandlerTakesTheMatchingUnitsNumericMotors() throws Exception {
		MannekeenHandler handler = new MannekeenHandler(null, "1");
		parse(handler, "<mannekeen><unit><id>2</id><motor>7</motor></unit>"
				+ "<unit><id>1</id><motor>3</motor><motor>x</motor><motor>4</motor></unit>"
				+ "<unit><id>1</id><motor>9</motor></unit></mannekeen>");

		// Only the first unit with id "1" counts: "x" is skipped and the later unit's 9 is not
		// added.
		assertEquals(Arrays.asList(3, 4), handler.Motors);
	}
}
