/*
 * Covers building, loading, saving and editing playlists through the player's menus. setUp writes
 * a Music folder with three MP3s, only a.mp3 tagged, a subfolder Old with d.mp3, and ab.plt
 * listing a and b. Each test then starts the MIDlet itself and drives it through Phone. files()
 * waits for the player's to_play queue to reach a size and returns its file names, the main check
 * of what a playlist holds.
 */
package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlaylistTest
{
    /**
     * The contents of ab.plt, and also the bytes each saved playlist is expected to hold.
     */
    static final String[] AB = {"0:/Music/a.mp3", "0:/Music/b.mp3"};
    MainWindow win;

    @Before
    public void setUp() throws Exception
    {
        // The MIDlet starts only inside each test, so it sees every file written here.
        Phone.folder();
        Phone.write("0/Music/a.mp3", Phone.mp3(3, Phone.id3v1("Song A", "Artist A", "Album A")));
        Phone.write("0/Music/b.mp3", Phone.mp3(3, null));
        Phone.write("0/Music/c.mp3", Phone.mp3(3, null));
        Phone.write("0/Music/Old/d.mp3", Phone.mp3(3, null));
        Phone.write("0/Music/ab.plt", Phone.plt(AB));
    }

    @After
    public void tearDown()
    {
        Phone.stop();
    }

    // Opens the Music folder from an option of the player's Options
    void browse(String a_option) throws Exception
    {
        win = Phone.start().main_win;
        Phone.option(a_option);
        // The first drive entry, whose listing is folder 0.
        Phone.choose("Мои файлы");
        Phone.choose("Music/");
    }

    Vector files(int a_size) throws Exception
    {
        // to_play fills after the menu action returns, so this waits for the size before reading
        // elements.
        Phone.await(() -> win.to_play.size() == a_size);
        Vector files = new Vector();
        for(int i = 0; i < a_size; i++)
            files.addElement(((PlaylistItem)win.to_play.elementAt(i)).FILE);
        return files;
    }

    @Test
    public void markedFilesMakeAPlaylist() throws Exception
    {
        browse("New playlist...");
        List list = (List)Phone.current();
        // Select marks a row with sel_img instead of opening it; selecting b twice below unmarks
        // it again.
        Phone.choose("c.mp3", "Select");
        assertSame(MainWindow.sel_img, list.getImage(Phone.items().indexOf("c.mp3")));
        Phone.choose("b.mp3", "Select");
        Phone.choose("b.mp3", "Select");
        assertSame(MainWindow.mp3_img, list.getImage(Phone.items().indexOf("b.mp3")));
        Phone.choose("ab.plt", "Select");
        // Opening a row ends the selection: marked c comes first, then a and b from the marked
        // ab.plt, and b, unmarked and then opened, appears only once.
        Phone.choose("b.mp3");
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), files(3));
        // Playback starts at the first playlist item.
        assertEquals("c.mp3", win.item.FILE);
    }

    @Test
    public void oneFileMakesAPlaylist() throws Exception
    {
        browse("New playlist...");
        Phone.choose("b.mp3");
        assertEquals(Arrays.asList("b.mp3"), files(1));
        // The browser reopens in the Music folder it last showed, and a second New playlist
        // replaces the old list instead of appending.
        Phone.option("New playlist...");
        Phone.choose("ab.plt");
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), files(2));
    }

    @Test
    public void addToPlaylistAppendsAndPlaysOn() throws Exception
    {
        browse("New playlist...");
        Phone.choose("c.mp3");
        PlaylistItem playing = win.item;
        Phone.option("Add to playlist...");
        Phone.choose("ab.plt");
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "b.mp3"), files(3));
        // Adding keeps the current item playing and returns to the player screen.
        assertSame(playing, win.item);
        assertSame(win, Phone.current());
    }

    @Test
    public void loadPlaylistPlaysItAndRemembersIt() throws Exception
    {
        browse("Load playlist...");
        // The Load browser lists ".." and folders and .plt files, but no MP3 files.
        assertEquals(Arrays.asList("..", "Old/", "ab.plt"), Phone.items());
        Phone.choose("ab.plt");
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), files(2));
        // MpS.cfg, at the phone root with no drive, holds the UTF-8 phone path of the last loaded
        // playlist.
        assertEquals("0:/Music/ab.plt", new String(Phone.read("MpS.cfg"), "utf-8"));
    }

    void save(String a_name) throws Exception
    {
        Phone.option("Save playlist...");
        ((TextBox)Phone.current()).setString(a_name);
        Phone.command("Save");
    }

    @Test
    public void savePlaylistWritesANewFile() throws Exception
    {
        browse("Load playlist...");
        Phone.choose("ab.plt");
        save("mix");
        // The second Save runs on the folder list that follows the name box and writes into the
        // folder shown, here Music.
        Phone.command("Save");
        assertSame(win, Phone.current());
        // Saving the same name again in Music gives mix_0.plt instead of overwriting mix.plt.
        save("mix");
        Phone.command("Save");
        save("mix");
        // Moving into Old before Save writes there, and MpS.cfg then names that newest file.
        Phone.choose("Old/");
        Phone.command("Save");
        assertArrayEquals(Phone.plt(AB), Phone.read("0/Music/mix.plt"));
        assertArrayEquals(Phone.plt(AB), Phone.read("0/Music/mix_0.plt"));
        assertArrayEquals(Phone.plt(AB), Phone.read("0/Music/Old/mix.plt"));
        assertEquals("0:/Music/Old/mix.plt", new String(Phone.read("MpS.cfg"), "utf-8"));
        save(" ");
        // A blank name opens no folder list.
        assertFalse(Phone.current() instanceof List);
        Phone.option("New playlist...");
        assertEquals(Arrays.asList("..", "d.mp3", "mix.plt"), Phone.items());
        // Going up from Old leaves the Old/ row selected.
        Phone.choose("..");
        List list = (List)Phone.current();
        assertEquals("Old/", list.getString(list.getSelectedIndex()));
    }

    @Test
    public void startPlaysTheRememberedPlaylist() throws Exception
    {
        // gone.plt names a missing file between two present ones, so loading it must skip that
        // entry.
        Phone.write("0/Music/gone.plt", Phone.plt(new String[]{"0:/Music/a.mp3", "0:/Music/gone.mp3", "0:/Music/c.mp3"}));
        // ab.plt is 2 + 14 + 2 + 14 = 32 bytes; cut to 20, the second entry's length says 14 but
        // only 2 bytes follow, and parsePlt is expected to return no entries at all.
        Phone.write("0/Music/cut.plt", Arrays.copyOf(Phone.plt(AB), 20));
        // Written before start so the player loads this playlist on its own.
        Phone.write("MpS.cfg", "0:/Music/gone.plt".getBytes("utf-8"));
        win = Phone.start().main_win;
        assertEquals(Arrays.asList("a.mp3", "c.mp3"), files(2));
        assertEquals("a.mp3", win.item.FILE);
        assertEquals(0, FileManager.parsePlt("0:/Music/cut.plt").size());
    }

    @Test
    public void playlistScreenPlaysAndRemovesRows() throws Exception
    {
        browse("Load playlist...");
        Phone.choose("ab.plt");
        files(2);
        // Key 0 opens the playlist screen; a tagged row reads "title - artist", and an untagged
        // one is the file name without ".mp3".
        win.keyPressed(Canvas.KEY_NUM0);
        assertEquals(Arrays.asList("Song A - Artist A", "b"), Phone.items());
        Phone.choose("b");
        assertEquals("b.mp3", win.item.FILE);
        Phone.option("Playlist");
        // The Options entry "Playlist" opens the same list, and Play plays the row and returns to
        // the player.
        Phone.choose("Song A - Artist A", "Play");
        assertEquals("a.mp3", win.item.FILE);
        assertSame(win, Phone.current());
        win.keyPressed(Canvas.KEY_NUM0);
        Phone.choose("b", "Remove");
        assertEquals(Arrays.asList("Song A - Artist A"), Phone.items());
        // Removing the last row returns to the player, whose Options then offer the three entries
        // of an empty player.
        Phone.choose("Song A - Artist A", "Remove");
        assertSame(win, Phone.current());
        win.keyPressed(-4);
        assertEquals(Arrays.asList("New playlist...", "Load playlist...", "Exit"), Phone.items());
    }
}
