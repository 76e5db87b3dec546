/*
 * Runs the MpS MIDlet in MicroEmulator's headless launcher over a temporary phone folder and acts
 * as its user for the tests. folder() sets the "siemens.fs" property that
 * com.siemens.mp.io.File.toLocal resolves phone names against, start() launches the MIDlet and
 * waits until it is current, and stop() ends it and drops the folder. The statics root and midlet
 * hold this state between calls: folder() must precede write and read, and start() must precede
 * the screen helpers. option, choose and command send key presses and command events, while
 * current, items and screen read back what is shown. The remaining builders make MP3, ID3v1 and
 * playlist bytes for the folder.
 */
package mps;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts MpS headless in MicroEmulator over a fresh phone folder, and acts as its user
class Phone
{
    /**
     * Null until folder() runs and again after stop(); write, read and start use a non-null value
     * or make a new folder.
     */
    static java.io.File root;
    /**
     * The MIDlet from the last start(), used by the screen helpers and by stop().
     */
    static MmpsPlayer midlet;

    // A new phone folder, before the MIDlet starts
    static void folder() throws Exception
    {
        root = Files.createTempDirectory("phone").toFile();
        // Phone names resolve under this folder, so "0:/Music/a.mp3" is <root>/0/Music/a.mp3 and
        // "MpS.cfg" is <root>/MpS.cfg.
        System.setProperty("siemens.fs", root.getPath());
    }

    static MmpsPlayer start() throws Exception
    {
        if(root == null)
            folder();
        // With the system class loader the MIDlet's classes are the ones the test code loads, so
        // the cast to MmpsPlayer and the static fields reset below act on the running player.
        Headless.main(new String[]{"--usesystemclassloader", "mps.MmpsPlayer"});
        // The MIDlet may become current only after Headless.main returns, so this polls instead of
        // reading it at once.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof MmpsPlayer);
        midlet = (MmpsPlayer)MIDletBridge.getCurrentMIDlet();
        // Static fields keep their values across tests in one JVM, so each start clears the browse
        // path and folder stack.
        MainWindow.path = "";
        FileManager.stack = null;
        return midlet;
    }

    static void stop()
    {
        // Skips a MIDlet that is no longer current, for instance after a test chose Exit, and
        // calls endPlay first so playback ends before exit.
        if(midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
        {
            midlet.main_win.endPlay();
            midlet.exit();
        }
        root = null;
    }

    // Runs an entry of the player's Options
    static void option(String a_option) throws Exception
    {
        // Key code -4 opens the player's Options list, as StartTest checks.
        midlet.main_win.keyPressed(-4);
        choose(a_option);
    }

    // The screen shown once the events queued so far are handled
    static Displayable current() throws Exception
    {
        // callSerially runs after the events already queued on the display, so once the flag is
        // set, screen changes from earlier keys and commands have happened; the one-element array
        // lets the lambda set it.
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        await(() -> done[0]);
        return Display.getDisplay(midlet).getCurrent();
    }

    // The texts that the player screen draws, on an image of the screen's size
    static Vector screen()
    {
        final Vector texts = new Vector();
        // Paints the player onto an off-screen image of the same size, so the captured drawString
        // texts come in drawing order without using the emulator's display.
        J2SEMutableImage image = new J2SEMutableImage(midlet.main_win.getWidth(), midlet.main_win.getHeight());
        midlet.main_win.paint(new J2SEDisplayGraphics((Graphics2D)image.getImage().getGraphics(), image)
        {
            public void drawString(String a_text, int a_x, int a_y, int a_anchor)
            {
                texts.addElement(a_text);
                super.drawString(a_text, a_x, a_y, a_anchor);
            }
        });
        return texts;
    }

    static Vector items() throws Exception
    {
        // Throws ClassCastException when the current screen is not a List.
        List list = (List)current();
        Vector names = new Vector();
        for(int i = 0; i < list.size(); i++)
            names.addElement(list.getString(i));
        return names;
    }

    // Runs the command with this label on the current screen
    static void command(String a_label) throws Exception
    {
        Displayable screen = current();
        // MIDP's Displayable has no public getter for its commands or its listener, so both are
        // reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for(Object c : (Vector)commands.invoke(screen))
        {
            if(((Command)c).getLabel().equals(a_label))
            {
                fire((Command)c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + a_label + " on " + screen);
    }

    // Moves the current list to this row and opens it, or runs a command on it
    static void choose(String a_item, String a_command) throws Exception
    {
        List list = (List)current();
        // indexOf picks the first row with this text.
        int i = items().indexOf(a_item);
        if(i < 0)
            throw new AssertionError(a_item + " is not in " + items());
        // The row is selected before the event fires so the listener reads the intended index;
        // SELECT_COMMAND is the event an implicit List sends when a row is opened.
        list.setSelectedIndex(i, true);
        if(a_command == null)
            fire(List.SELECT_COMMAND, list);
        else
            command(a_command);
    }

    static void choose(String a_item) throws Exception
    {
        choose(a_item, null);
    }

    private static void fire(Command a_command, Displayable a_screen) throws Exception
    {
        // The command is delivered straight to the screen's listener on the calling thread.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener)listener.invoke(a_screen)).commandAction(a_command, a_screen);
    }

    static void await(BooleanSupplier a_condition) throws Exception
    {
        // Polls every 20 ms up to 500 times, about 10 seconds, then checks once more so a
        // condition that came true during the last sleep still passes.
        for(int i = 0; i < 500 && !a_condition.getAsBoolean(); i++)
            Thread.sleep(20);
        if(!a_condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    static void write(String a_path, byte[] a_data) throws Exception
    {
        java.io.File file = new java.io.File(root, a_path);
        // Creates the parent folders, so a test can write "0/Music/Old/d.mp3" into a new folder.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(a_data);
        out.close();
    }

    // An MP3 of 32 kbit/s, 44.1 kHz frames lasting about a_seconds, then an ID3v1 tag when a_tag is given
    static byte[] mp3(double a_seconds, byte[] a_tag) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 44100 / 1152 samples per frame gives 38.28 frames per second, and 144 * 32000 / 44100
        // gives 104 bytes per frame; the loop rounds up, so 3 seconds yields 115 frames.
        for(int i = 0; i < a_seconds * 38.28; i++)
        {
            byte[] frame = new byte[104];
            frame[0] = (byte)0xFF;
            frame[1] = (byte)0xFB;
            frame[2] = 0x10;
            frame[3] = (byte)0xC0;
            out.write(frame);
        }
        if(a_tag != null)
            out.write(a_tag);
        return out.toByteArray();
    }

    // A playlist: each path's length in two bytes, then the path in UTF-8
    static byte[] plt(String[] a_paths) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i = 0; i < a_paths.length; i++)
        {
            byte[] b = a_paths[i].getBytes("utf-8");
            // The length goes high byte first, and write(int) keeps only the low 8 bits, so the
            // 14-byte "0:/Music/a.mp3" becomes 0x00 0x0E.
            out.write(b.length >> 8);
            out.write(b.length);
            out.write(b);
        }
        return out.toByteArray();
    }

    static byte[] read(String a_path) throws Exception
    {
        return Files.readAllBytes(new java.io.File(root, a_path).toPath());
    }

    static byte[] id3v1(String a_song, String a_artist, String a_album)
    {
        byte[] tag = new byte[128];
        String[] fields = {"TAG", a_song, a_artist, a_album};
        // The fixed ID3v1 offsets: "TAG" at 0, then 30-byte title, artist and album fields at 3,
        // 33 and 63; unused bytes stay zero, and text is encoded with the platform default
        // charset.
        int[] at = {0, 3, 33, 63};
        for(int i = 0; i < fields.length; i++)
        {
            byte[] b = fields[i].getBytes();
            System.arraycopy(b, 0, tag, at[i], b.length);
        }
        return tag;
    }
}
