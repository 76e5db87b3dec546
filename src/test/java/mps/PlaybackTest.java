package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlaybackTest
{
    MainWindow win;

    @Before
    public void setUp() throws Exception
    {
        // a.mp3 lasts 40 s and carries tags, b.mp3 lasts only 1.5 s, and c.mp3 sits in a
        // subfolder.
        Phone.folder();
        Phone.write("0/Music/a.mp3", Phone.mp3(40, Phone.id3v1("Song A", "Artist A", "Album A")));
        Phone.write("0/Music/b.mp3", Phone.mp3(1.5, null));
        Phone.write("0/Music/later/c.mp3", Phone.mp3(3, null));
        win = Phone.start().main_win;
        Phone.option("New playlist...");
        Phone.choose("Мои файлы");
        Phone.choose("Music/", "Select");
        // Selecting Music/ also takes later/c.mp3, giving three tracks.
        Phone.await(() -> win.to_play.size() == 3);
    }

    @After
    public void tearDown()
    {
        Phone.stop();
    }

    Player player()
    {
        try
        {
            // m_player is private, so it is read by reflection.
            Field f = MainWindow.class.getDeclaredField("m_player");
            f.setAccessible(true);
            return (Player)f.get(win);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void selectFolderPlaysItsTracks() throws Exception
    {
        assertSame(win, Phone.current());
        assertEquals("a.mp3", win.item.FILE);
        assertEquals(Player.STARTED, player().getState());
        assertTrue(Phone.screen().containsAll(Arrays.asList("1/3", "Song A", "Artist A", "Album A")));
        win.keyPressed(Canvas.KEY_NUM6);
        assertEquals("b.mp3", win.item.FILE);
        assertTrue(Phone.screen().containsAll(Arrays.asList("2/3", "b")));
    }

    @Test
    public void keysPauseSkipAndSetVolume() throws Exception
    {
        // '5' equals KEY_NUM5. It pauses to PREFETCHED, and a second press starts again.
        win.keyPressed('5');
        assertEquals(Player.PREFETCHED, player().getState());
        win.keyPressed('5');
        assertEquals(Player.STARTED, player().getState());
        // 4 on the first track wraps to the last, and 6 on the last wraps to the first.
        win.keyPressed(Canvas.KEY_NUM4);
        assertEquals("c.mp3", win.item.FILE);
        win.keyPressed(Canvas.KEY_NUM6);
        assertEquals("a.mp3", win.item.FILE);
        // Volume moves in steps of 25 and stays within 0 to 100, as the three asserts below show.
        for(int i = 0; i < 3; i++)
            win.keyPressed(Canvas.KEY_NUM2);
        assertEquals(100, win.con.getLevel());
        for(int i = 0; i < 5; i++)
            win.keyPressed(Canvas.KEY_NUM8);
        assertEquals(0, win.con.getLevel());
        win.keyPressed(Canvas.KEY_NUM2);
        assertEquals(25, win.con.getLevel());
        win.keyPressed(Canvas.KEY_STAR);
        assertTrue(win.con.isMuted());
        win.keyPressed(Canvas.KEY_STAR);
        assertFalse(win.con.isMuted());
    }

    @Test
    public void shufflePlaysEachTrackOnce() throws Exception
    {
        // '7' turns on shuffle. Three skips must still visit each of the three tracks once.
        win.keyPressed('7');
        HashSet files = new HashSet();
        files.add(win.item.FILE);
        win.keyPressed(Canvas.KEY_NUM6);
        files.add(win.item.FILE);
        win.keyPressed(Canvas.KEY_NUM6);
        files.add(win.item.FILE);
        assertEquals(3, files.size());
    }

    @Test
    public void endOfTrackPlaysTheNext() throws Exception
    {
        // b.mp3 lasts 1.5 s, so its end comes quickly, and the next track gets a new Player.
        win.keyPressed(Canvas.KEY_NUM6);
        Player first = player();
        Phone.await(() -> "c.mp3".equals(win.item.FILE));
        assertNotSame(first, player());
        assertEquals(Player.STARTED, player().getState());
    }

    @Test(timeout = 20000)
    public void tracksThatFailAreSkipped() throws Exception
    {
        // A deleted track is skipped on to c.mp3. The timeout guards against looping over failing
        // tracks forever.
        new java.io.File(Phone.root, "0/Music/b.mp3").delete();
        win.keyPressed(Canvas.KEY_NUM6);
        assertEquals("c.mp3", win.item.FILE);
        assertEquals(Player.STARTED, player().getState());
        // With every track unreadable, skipping leaves the player closed.
        Phone.write("0/Music/a.mp3", new byte[0]);
        Phone.write("0/Music/later/c.mp3", new byte[0]);
        win.keyPressed(Canvas.KEY_NUM6);
        assertEquals(Player.CLOSED, player().getState());
        // A dangling link is listed yet cannot play. It still becomes the item, and the player
        // screen stays.
        new java.io.File(Phone.root, "0/Gone").mkdir();
        Files.createSymbolicLink(new java.io.File(Phone.root, "0/Gone/x.mp3").toPath(), Paths.get("nowhere.mp3"));
        Phone.option("New playlist...");
        Phone.choose("Gone/", "Select");
        assertEquals("x.mp3", win.item.FILE);
        assertSame(win, Phone.current());
    }

    // Holds a key for a while; the byte the new player starts from
    int hold(int a_key, long a_ms) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The seek offset is read from what the MIDlet prints, taking the last word of the output.
        // The finally block restores stdout.
        System.setOut(new PrintStream(log, true));
        try
        {
            win.keyPressed(a_key);
            win.keyRepeated(a_key);
            Thread.sleep(a_ms);
            win.keyReleased(a_key);
        }
        finally
        {
            System.setOut(out);
        }
        String line = log.toString().trim();
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    // The first frame at or after the byte that a time in seconds gives
    int frameAt(int a_seconds)
    {
        // 4000 bytes a second at 32 kbit/s, plus 10, rounded up to a 104-byte frame: 7 s gives
        // 28010, then 28080.
        int seek = a_seconds * 32000 / 8 + 10;
        return (seek + 103) / 104 * 104;
    }

    @Test
    public void holdingThreeOrOneRunsTheTime() throws Exception
    {
        int forward = hold(Canvas.KEY_NUM3, 400);
        assertTrue(win.getCurrentTime() > 6);
        assertEquals(frameAt(win.getCurrentTime()), forward);
        int back = hold(Canvas.KEY_NUM1, 60);
        assertEquals(frameAt(win.getCurrentTime()), back);
        assertTrue(back < forward);
        byte[] head = new byte[2];
        java.io.FileInputStream in = new java.io.FileInputStream(new java.io.File(Phone.root, "0/Music/a.mp3"));
        in.read(head);
        in.close();
        assertEquals((byte)0xFF, head[0]);
    }

    @Test
    public void holdingPoundLocksTheKeys() throws Exception
    {
        // A repeated then released # locks the keys, so 6 and -4 below do nothing.
        win.keyRepeated(Canvas.KEY_POUND);
        win.keyReleased(Canvas.KEY_POUND);
        win.keyPressed(Canvas.KEY_NUM6);
        win.keyPressed(-4);
        assertEquals("a.mp3", win.item.FILE);
        assertSame(win, Phone.current());
        // Key -20 still acts while locked, leaving the level at 75.
        win.keyPressed(-20);
        assertEquals(75, win.con.getLevel());
        win.keyRepeated(Canvas.KEY_POUND);
        win.keyReleased(Canvas.KEY_POUND);
        win.keyPressed(Canvas.KEY_NUM6);
        assertEquals("b.mp3", win.item.FILE);
    }

    @Test
    public void callAndPauseResumePlayback() throws Exception
    {
        hold(Canvas.KEY_NUM3, 400);
        int time = win.getCurrentTime();
        Display display = Display.getDisplay(Phone.midlet);
        // Another screen taking the display, as a call would, closes the player.
        display.setCurrent(new Form("Call"));
        Phone.current();
        assertEquals(Player.CLOSED, player().getState());
        display.setCurrent(win);
        Phone.current();
        display.setCurrent(new Form("Call"));
        Phone.current();
        display.setCurrent(win);
        Phone.await(() -> player().getState() == Player.STARTED);
        assertEquals("a.mp3", win.item.FILE);
        // After coming back, the same track resumes one second before the time read above.
        assertEquals(time - 1, win.getCurrentTime());
        // pauseApp closes the player, and startApp does not restart it at once.
        Phone.midlet.pauseApp();
        assertEquals(Player.CLOSED, player().getState());
        Phone.midlet.startApp();
        Phone.midlet.pauseApp();
        // A pause straight after startApp keeps it closed.
        Thread.sleep(2500);
        assertEquals(Player.CLOSED, player().getState());
        Phone.midlet.startApp();
        // The restart waits longer than 1.5 s after startApp.
        Thread.sleep(1500);
        assertEquals(Player.CLOSED, player().getState());
        Phone.await(() -> player().getState() == Player.STARTED);
        assertEquals("a.mp3", win.item.FILE);
    }
}
