import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator without a window, started once per JVM with the project's device (320x240) and JAD,
 * and an in-memory RecordStore. The emulator itself never paints: the game's thread still runs, but
 * its repaint requests are dropped, so a frame happens only when a test calls {@link #frame()}.
 */
public final class Emulator {
	public static final int WIDTH = 320, HEIGHT = 240;
	/** The last URL the MIDlet passed to platformRequest, or null. */
	public static volatile String lastRequest;
	private static Common common;
	private static MIDlet midlet;
	private static MainGameScreen screen;
	private static Image buffer;

	/** A MIDlet that does nothing: gives unit tests the device, RMS, fonts and the JAD's properties. */
	public static final class Idle extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	private static final EmulatorContext CONTEXT = new EmulatorContext() {
		private final DisplayComponent display = new DisplayComponent() {
			public void addDisplayRepaintListener(DisplayRepaintListener l) {}
			public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
			public MutableImage getDisplayImage() { return null; }
			public void repaintRequest(int x, int y, int w, int h) {}
		};
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();
		public DisplayComponent getDisplayComponent() { return display; }
		public InputMethod getDeviceInputMethod() { return input; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fonts; }
		public InputStream getResourceAsStream(String name) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			return (m != null ? m.getClass() : Emulator.class).getResourceAsStream(name);
		}
		public boolean platformRequest(String url) { lastRequest = url; return false; }
	};

	private static MIDlet run(String midletClass) {
		if (common == null) {
			common = new Common(CONTEXT);
		}
		// --propertiesjad takes a file path only (MicroEmulator 2.0.4 drops anything that is not a file)
		String jad = new File(URI.create(Emulator.class.getResource("/device/game.jad").toString())).getPath();
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", "device/device.xml",
				"--propertiesjad", jad, "--appclassloader", "system", midletClass)), null, J2SEDevice.class);
		common.initMIDlet(true);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals(midletClass)) {
			throw new IllegalStateException(midletClass + " did not start; MicroEmulator's log above says why");
		}
		return m;
	}

	/** The emulator's device, RMS and JAD with an idle MIDlet, or the game if it is already running. */
	public static synchronized MIDlet device() {
		if (midlet == null) {
			midlet = run(Idle.class.getName());
		}
		return midlet;
	}

	/** Starts the game's MIDlet once per JVM, and again after it ended (notifyDestroyed), and returns it. */
	public static synchronized Main start() {
		if (midlet instanceof Main && MIDletBridge.getMIDletContext(midlet) == null) {
			// The phone ends the VM with the MIDlet: let MicroEmulator finish ending it (its launcher starts on the
			// thread that called notifyDestroyed), stop the frame loop it left running, then start afresh.
			for (int i = 0; i < 500 && ending(); i++) {
				sleep(10);
			}
			try {
				Field running = MainGameScreen.class.getDeclaredField("running"), loop = Main.class.getDeclaredField("threadLogic");
				running.setAccessible(true);
				loop.setAccessible(true);
				running.setBoolean(screen, false);
				((Thread) loop.get(midlet)).join(5000);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			midlet = null;
		}
		if (!(midlet instanceof Main)) {
			midlet = run("Main");
			for (int i = 0; i < 500 && !(Display.getDisplay(midlet).getCurrent() instanceof MainGameScreen); i++) {
				sleep(10);
			}
			screen = (MainGameScreen) Display.getDisplay(midlet).getCurrent();
			buffer = Image.createImage(WIDTH, HEIGHT);
		}
		return (Main) midlet;
	}

	private static boolean ending() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals(Common.class.getName()) && e.getMethodName().equals("notifyDestroyed")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The game's canvas (the Display may show another screen; see Display.getDisplay(start()).getCurrent()). */
	public static MainGameScreen screen() {
		start();
		return screen;
	}

	/** Presses a raw key code (-6 left soft, -7 right soft, -5 fire, -1..-4 up/down/left/right, or a character). */
	public static void key(int keyCode) {
		screen().keyPressed(keyCode);
	}

	/** Runs one frame: the game's paint into an off-screen 320x240 image, which is returned (and reused). */
	public static Image frame() {
		screen().paint(buffer.getGraphics());
		return buffer;
	}

	public static Image frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
		return buffer;
	}

	/** The strings a paint draws where they can be seen (inside the clip), in order, each as "text@rrggbb" (its colour). */
	public static List<String> drawn(Consumer<Graphics> paint) {
		final List<String> out = new ArrayList<String>();
		J2SEMutableImage image = new J2SEMutableImage(WIDTH, HEIGHT);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, WIDTH, HEIGHT);
		paint.accept(new J2SEDisplayGraphics(g, image) {
			public void drawString(String s, int x, int y, int anchor) {
				int h = getFont().getHeight();
				int top = (anchor & BOTTOM) != 0 ? y - h : (anchor & BASELINE) != 0 ? y - getFont().getBaselinePosition() : y;
				if (top < getClipY() + getClipHeight() && top + h > getClipY()) {
					out.add(s + "@" + String.format("%06x", getColor()));
				}
				super.drawString(s, x, y, anchor);
			}
		});
		return out;
	}

	/** Fires the command labelled {@code label} through the Displayable's CommandListener, as a player choosing it. */
	public static void command(Displayable d, String label) {
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands"), listener = Displayable.class.getDeclaredMethod("getCommandListener");
			commands.setAccessible(true);
			listener.setAccessible(true);
			for (Object c : (List<?>) commands.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) {
					((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no command " + label + " on " + d);
	}

	/** A record's bytes, or null where the store or the record does not exist. */
	public static byte[] record(String store, int recordId) {
		device();
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				return rs.getRecord(recordId);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Presses the key and runs the frame that handles it; returns what that frame draws ("text@colour" joined by '|'). */
	static String press(int keyCode) {
		key(keyCode);
		return shows();
	}

	/** Runs a frame and returns what it draws. */
	static String shows() {
		return String.join("|", drawn(screen()::paint));
	}

	/** What drawn strings read as one text (without their colours and the breaks between them), wherever the font wraps it. */
	static String text(String shown) {
		return shown.replaceAll("@[0-9a-f]{6}\\|?", "");
	}

	/** A field of the game's, private ones too (o is null for a static field). */
	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
