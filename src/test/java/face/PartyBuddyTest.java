/*
 * Drives PartyBuddy end to end as a user would. open runs PartyBuddy.main and finds the shown
 * frame, and tests send synthetic mouse and key events through dispatchEvent on the event thread
 * via edt. They then read results from package fields, or by reflection on private head and beam
 * fields. Each test gets a fresh frame in start, and hide hides it and closes any sequencer.
 * Quitting is checked in a child JVM that runs this class's main, and exits reports how that child
 * ended.
 */
package face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs, through the frame main opens, with events dispatched on the event thread. Needs a display.
public class PartyBuddyTest {

	PartyBuddy pb;
	int w, h;

	@Before
	public void start() throws Exception {
		pb = open();
		// w and h hold the frame size, which the first test requires to equal the screen size.
		w = pb.getWidth();
		h = pb.getHeight();
	}

	@After
	public void hide() throws Exception {
		edt(() -> pb.setVisible(false));
		// Closing the sequencer stops any song a test started; it is skipped while null.
		if (pb.sequencer != null)
			pb.sequencer.close();
	}

	// In a child JVM, as the program ends it: "menu" picks the quit item, else the window is closed.
	public static void main(String[] args) throws Exception {
		PartyBuddy pb = open();
		if (args[0].equals("menu")) {
			mouse(pb, MouseEvent.MOUSE_PRESSED, 50, 50, 1, MouseEvent.BUTTON3);
			edt(() -> pick(pb, 0));
		} else {
			edt(() -> pb.dispatchEvent(new WindowEvent(pb, WindowEvent.WINDOW_CLOSING)));
		}
	}

	static PartyBuddy open() throws Exception {
		PartyBuddy.main(null);
		PartyBuddy[] found = new PartyBuddy[1];
		// Frames from earlier tests stay in getFrames but were hidden in hide, so the isVisible
		// check finds the one main just opened; found[0] stays null if none is visible.
		edt(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof PartyBuddy && f.isVisible())
					found[0] = (PartyBuddy) f;
		});
		return found[0];
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void pick(PartyBuddy pb, int item) {
		// The action event goes straight to the menu item without the popup being shown, so the
		// item's listeners run as if it were chosen.
		pb.clickMenu.getItem(item).dispatchEvent(new ActionEvent(pb.clickMenu.getItem(item), ActionEvent.ACTION_PERFORMED, ""));
	}

	static void mouse(PartyBuddy pb, int id, int x, int y, int count, int button) throws Exception {
		// The modifiers come from the button mask, the popup trigger is set only for button 3, and
		// screen coordinates are frame coordinates shifted by the frame's location.
		edt(() -> pb.dispatchEvent(new MouseEvent(pb, id, System.currentTimeMillis(), InputEvent.getMaskForButton(button),
				x, y, x + pb.getX(), y + pb.getY(), count, button == MouseEvent.BUTTON3, button)));
	}

	void click(int x, int y, int count) throws Exception {
		mouse(pb, MouseEvent.MOUSE_PRESSED, x, y, count, MouseEvent.BUTTON1);
		mouse(pb, MouseEvent.MOUSE_RELEASED, x, y, count, MouseEvent.BUTTON1);
		mouse(pb, MouseEvent.MOUSE_CLICKED, x, y, count, MouseEvent.BUTTON1);
	}

	void doubleClicks(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// A single click followed by a click with count 2 adds one head, as
			// doubleClickAddsHead shows, so n rounds add n heads.
			click(w / 2, h / 2, 1);
			click(w / 2, h / 2, 2);
		}
	}

	void key(int code) throws Exception {
		edt(() -> pb.dispatchEvent(new KeyEvent(pb, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, Object v) throws Exception {
		field(o, name).set(o, v);
	}

	static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	int pixel(int x, int y) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		edt(() -> pb.paint(img.createGraphics()));
		// Masking off alpha leaves plain RGB, e.g. 0xF0C828, for comparison.
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	static boolean exits(String job) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"face.PartyBuddyTest", job).inheritIO().start();
		boolean ended = p.waitFor(10, TimeUnit.SECONDS);
		// destroyForcibly kills a child still running after ten seconds; exitValue is read only
		// when ended is true, because && stops first.
		p.destroyForcibly();
		return ended && p.exitValue() == 0;
	}

	@Test
	public void startOpensTransparentScreenWithOneMovingHead() throws Exception {
		assertTrue(pb.isUndecorated() && pb.isAlwaysOnTop());
		assertEquals(pb.getToolkit().getScreenSize(), pb.getSize());
		assertEquals(0, pb.getBackground().getAlpha());
		assertEquals(1, pb.faces.size());
		Object head = pb.faces.get(0);
		Point p = (Point) call(head, "getLoc");
		assertTrue(p.x >= 0 && p.x < w && p.y >= 0 && p.y < h);
		assertEquals(0xF0C828, pixel(p.x, p.y));
		set(head, "rotsped", 1f);
		// With rotsped forced to 1, 200 ms of animation must carry rot past 5.
		Thread.sleep(200);
		assertTrue((float) get(head, "rot") > 5);
	}

	@Test
	public void doubleClickAddsHead() throws Exception {
		click(10, 10, 1);
		assertEquals(1, pb.faces.size());
		click(10, 10, 2);
		assertEquals(2, pb.faces.size());
	}

	@Test
	public void dragMovesGrabbedPointWithPointer() throws Exception {
		Object head = pb.faces.get(0);
		Point p = (Point) call(head, "getLoc");
		mouse(pb, MouseEvent.MOUSE_PRESSED, p.x + 5, p.y + 7, 1, MouseEvent.BUTTON1);
		assertSame(head, pb.lastFace);
		// The press grabbed the head 5 right and 7 down from its location; dragging to (105,107)
		// keeps that offset, so the location must become (100,100).
		mouse(pb, MouseEvent.MOUSE_DRAGGED, 105, 107, 1, MouseEvent.BUTTON1);
		assertEquals(new Point(100, 100), call(head, "getLoc"));
	}

	@Test
	public void keysFlipAndTurnLastHead() throws Exception {
		Object head = pb.faces.get(0);
		Point p = (Point) call(head, "getLoc");
		// Clicking on the head makes it lastFace, so the keys act on it.
		click(p.x, p.y, 1);
		boolean flip = (boolean) get(head, "flip");
		key(KeyEvent.VK_F);
		assertEquals(!flip, get(head, "flip"));
		key(KeyEvent.VK_OPEN_BRACKET);
		assertEquals(8f, (float) get(head, "rot"), 0);
		key(KeyEvent.VK_CLOSE_BRACKET);
		key(KeyEvent.VK_CLOSE_BRACKET);
		// From 8, two presses of ] give -8, so each press turns by 8.
		assertEquals(-8f, (float) get(head, "rot"), 0);
	}

	@Test
	public void menuQuitEndsProgram() throws Exception {
		assertTrue(exits("menu"));
	}

	@Test
	public void closingWindowEndsProgram() throws Exception {
		assertTrue(exits("close"));
	}

	@Test
	public void tenthHeadStartsParty() throws Exception {
		// Eight rounds take the count from 1 to 9 heads, and the menu still holds only the quit
		// item.
		doubleClicks(8);
		assertEquals(9, pb.faces.size());
		assertEquals(1, pb.clickMenu.getItemCount());
		// The tenth head starts a looping song and adds a second menu item.
		doubleClicks(1);
		assertTrue(pb.sequencer.isRunning());
		assertEquals(Sequencer.LOOP_CONTINUOUSLY, pb.sequencer.getLoopCount());
		assertEquals("I need a fresh jam", pb.clickMenu.getItem(1).getLabel());
		// With the eleventh head every head must be spinning.
		doubleClicks(1);
		for (Object f : pb.faces)
			assertNotEquals(0f, (float) get(f, "rotsped"), 0);
	}

	@Test
	public void freshJamPlaysNextSongAndWraps() throws Exception {
		doubleClicks(9);
		mouse(pb, MouseEvent.MOUSE_PRESSED, 50, 50, 1, MouseEvent.BUTTON3);
		int jam = pb.currentJam;
		Sequence song = pb.sequencer.getSequence();
		edt(() -> pick(pb, 1));
		// The index moves to the next song; the last index wraps to 0, as the pick below checks.
		assertEquals((jam + 1) % pb.jams.length, pb.currentJam);
		assertNotSame(song, pb.sequencer.getSequence());
		assertTrue(pb.sequencer.isRunning());
		pb.currentJam = pb.jams.length - 1;
		edt(() -> pick(pb, 1));
		assertEquals(0, pb.currentJam);
	}

	@Test
	public void raveDrawsTenBeamsFromBottomCorners() throws Exception {
		// Thirteen rounds give 14 heads, and no beams appear yet; the fifteenth head starts them.
		doubleClicks(13);
		Thread.sleep(700);
		assertTrue(pb.lightshow.isEmpty());
		doubleClicks(1);
		Thread.sleep(700);
		List<Object> beams = new ArrayList<>(pb.lightshow);
		assertEquals(10, beams.size());
		for (int i = 0; i < 10; i++) {
			Object b = beams.get(i);
			int x2 = (int) get(b, "x2");
			// The first five beams rise from the bottom-left corner and the rest from the
			// bottom-right; all end on the top edge, each near its own half of the width.
			assertEquals(i < 5 ? 0 : w, get(b, "x1"));
			assertEquals(h, get(b, "y1"));
			assertEquals(0, get(b, "y2"));
			assertTrue(i < 5 ? x2 >= 20 && x2 < w / 2 + 20 : x2 >= w / 2 - 20 && x2 < w - 20);
		}
		Thread.sleep(600);
		// After 600 ms more the first beam object has been replaced.
		assertNotSame(beams.get(0), pb.lightshow.get(0));
	}

	@Test
	public void partySignSlidesToCentreAndPulses() throws Exception {
		// Nineteen heads leave the sign parked at -160; the twentieth starts it sliding, and the
		// loop waits up to 15 s for it to reach 160.
		doubleClicks(18);
		Thread.sleep(100);
		assertEquals(-160, pb.partysign);
		doubleClicks(1);
		long end = System.currentTimeMillis() + 15000;
		while (pb.partysign < 160 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(0x3C5AE6, pixel(w / 2, 160));
		Set<Float> scales = new HashSet<>();
		// Over about 800 ms the sign stays at 160 while partyscale keeps changing within 0.71 to
		// 1, taking more than five distinct values.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(20);
			assertEquals(160, pb.partysign);
			assertTrue(pb.partyscale >= 0.71f && pb.partyscale <= 1.0001f);
			scales.add(pb.partyscale);
		}
		assertTrue(scales.size() > 5);
	}

	@Test
	public void newHeadSetDependsOnHeadCount() throws Exception {
		// Every random pick takes its highest value, so each head gets the last set open to it.
		pb.rand = new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
		for (int n = 2; n <= 12; n++) {
			edt(pb::addHead);
			// Expected sets: 0 below 5 heads, 1 from 5 to 9, 2 from 10 up; e.g. the seventh head
			// gets 1.
			assertEquals(n < 5 ? 0 : n < 10 ? 1 : 2, get(pb.faces.get(n - 1), "sprit"));
		}
	}

	@Test
	public void pressPicksClosestHead() throws Exception {
		doubleClicks(2);
		for (int i = 0; i < 3; i++) {
			set(pb.faces.get(i), "posX", 10000 + i * 20000);
			set(pb.faces.get(i), "posY", 10000);
		}
		// Positions are in hundredths of a pixel, so the heads sit at (100,100), (300,100) and
		// (500,100); (285,90) lies nearest the second one.
		mouse(pb, MouseEvent.MOUSE_PRESSED, 285, 90, 1, MouseEvent.BUTTON1);
		assertSame(pb.faces.get(1), pb.lastFace);
		// (550,300) is about 206 pixels from the third head and 320 from the second, so the third
		// is picked.
		mouse(pb, MouseEvent.MOUSE_PRESSED, 550, 300, 1, MouseEvent.BUTTON1);
		assertSame(pb.faces.get(2), pb.lastFace);
	}

	@Test
	public void fallingHeadTurnsBackPastBottom() throws Exception {
		Object head = pb.faces.get(0);
		// Emptying faces leaves this head off the list, so update is run here only by the direct
		// calls below.
		edt(() -> pb.faces.clear());
		set(head, "state", 1);
		set(head, "posY", 0);
		call(head, "update");
		// In state 1, one update from posY 0 sets yv to 45.
		assertEquals(45, get(head, "yv"));
		set(head, "posY", h * 100 + 1);
		set(head, "yv", 500);
		call(head, "update");
		assertEquals(-500, get(head, "yv"));
		// Past the bottom, update reverses yv to -500 and applies it: h*100+1-500 = h*100-499.
		assertEquals(h * 100 - 499, get(head, "posY"));
	}
}
