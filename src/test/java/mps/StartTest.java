/*
 * Checks the player's start-up state and its file browser. The first test expects a fresh start to
 * show the empty player with its prompt, stray keys with no playlist to leave it working, and
 * Options then Exit to end the MIDlet. The second checks which drives, folders and files the New
 * playlist browser lists.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    @After
    public void tearDown()
    {
        Phone.stop();
    }

    @Test
    public void startShowsEmptyPlayerAndOptionsExit() throws Exception
    {
        MmpsPlayer midlet = Phone.start();
        assertSame(midlet.main_win, Phone.current());
        assertNull(midlet.main_win.item);
        assertTrue(Phone.screen().containsAll(Arrays.asList("You should create", "new playlist!")));
        // Keys sent with no playlist loaded; the test only requires that the later steps still
        // work.
        midlet.main_win.keyPressed('5');
        midlet.main_win.keyRepeated(Canvas.KEY_NUM3);
        midlet.main_win.keyPressed(-4);
        assertSame(midlet.main_win.options, Phone.current());
        assertEquals(Arrays.asList("New playlist...", "Load playlist...", "Exit"), Phone.items());
        Phone.choose("Exit");
        // After Exit the MIDlet is no longer current, so tearDown's stop does not exit it again.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void browseDrivesAndFolders() throws Exception
    {
        Phone.folder();
        Phone.write("0/Music/a.mp3", new byte[1]);
        Phone.write("0/Music/list.plt", new byte[1]);
        Phone.write("0/Music/notes.txt", new byte[1]);
        Phone.write("0/Music/Old/b.mp3", new byte[1]);
        Phone.write("0/Photo/c.jpg", new byte[1]);
        Phone.start();
        Phone.option("New playlist...");
        assertEquals(Arrays.asList("Мои файлы", "Мульт.карта"), Phone.items());
        Phone.choose("Мои файлы");
        assertEquals(Arrays.asList("..", "Music/", "Photo/"), Phone.items());
        Phone.choose("Music/");
        // notes.txt is left out, since the browser lists only folders, MP3 and .plt files.
        assertEquals(Arrays.asList("..", "Old/", "a.mp3", "list.plt"), Phone.items());
        Phone.choose("..");
        assertEquals(Arrays.asList("..", "Music/", "Photo/"), Phone.items());
        Phone.choose("..");
        Phone.choose("Мульт.карта");
        // Nothing was written for the second drive, so its listing holds only "..".
        assertEquals(Arrays.asList(".."), Phone.items());
        // Running Select on ".." instead of opening it leaves the listing unchanged.
        Phone.choose("..", "Select");
        assertEquals(Arrays.asList(".."), Phone.items());
    }
}
