/*
 * Checks that MP3.getMP3Poperties fills a PlaylistItem's tag, frame-header and duration fields
 * from bytes written into the phone folder, and that the player screen draws tag text. Each test
 * builds file bytes with Phone's builders, and read() writes them to drive folder 0 and parses
 * them. tearDown stops any started MIDlet and clears Phone.root, so the next test writes into a
 * new temporary folder.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import mp3.MP3;

import org.junit.After;
import org.junit.Test;

public class MP3Test
{
    @After
    public void tearDown()
    {
        Phone.stop();
    }

    PlaylistItem read(String a_file, byte[] a_data) throws Exception
    {
        // Creates a folder only when none exists yet, so a test may call read several times and
        // keep all files in one folder.
        if(Phone.root == null)
            Phone.folder();
        Phone.write("0/" + a_file, a_data);
        // The "0:/" path makes com.siemens.mp.io.File.toLocal resolve the name to
        // <root>/0/<a_file>, where the line above wrote it.
        PlaylistItem item = new PlaylistItem(a_file, "0:/");
        MP3.getMP3Poperties(item);
        return item;
    }

    @Test
    public void id3v1FieldsAndFrameHeader() throws Exception
    {
        // Each string is exactly 30 bytes and fills its ID3v1 field with no zero terminator, so
        // the parser must stop at the field width.
        String song = "A song title thirty chars long";
        String artist = "The artist of thirty chars, ok";
        String album = "An album name thirty chars lng";
        byte[] data = Phone.mp3(4, Phone.id3v1(song, artist, album));
        PlaylistItem item = read("full.mp3", data);
        assertEquals(song, item.SONG);
        assertEquals(artist, item.ARTIST);
        assertEquals(album, item.ALBUM);
        // Phone.mp3 frames start FF FB 10 C0, which in the MPEG header layout is MPEG-1 Layer III,
        // bitrate index 1 (32 kbit/s), sample-rate index 0 (44100 Hz) and channel mode 3 (mono).
        assertEquals(32, item.BITRATE);
        assertEquals(44100, item.SAMPLERATE);
        assertEquals("mono", item.MODE);
        // At 32 kbit/s a second is 4000 bytes, so bytes / 32 * 0.008 gives seconds: 154 frames of
        // 104 bytes plus the 128-byte tag make 16144 bytes, 16144 / 32 = 504, and 504 * 0.008 =
        // 4.032 truncates to 4.
        assertEquals((int)(data.length / 32 * 0.008), item.TIME);
        assertEquals(1, item.DID);
    }

    void frame(ByteArrayOutputStream a_out, String a_name, String a_text) throws Exception
    {
        byte[] text = a_text.getBytes();
        a_out.write(a_name.getBytes());
        // Four size bytes whose low byte counts the text plus one encoding byte, two zero flag
        // bytes, then a zero encoding byte; a text must stay under 255 bytes to fit the single
        // size byte.
        a_out.write(new byte[]{0, 0, 0, (byte)(text.length + 1), 0, 0, 0});
        a_out.write(text);
    }

    @Test
    public void id3v2Frames() throws Exception
    {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The TSSE frame maps to no item field and comes first, so the parser must step over it by
        // its size to reach the title.
        frame(frames, "TSSE", "encoder");
        frame(frames, "TIT2", "Title two");
        frame(frames, "TPE1", "Artist two");
        frame(frames, "TALB", "Album two");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3v2.3 header with zero flags; the size bytes 0,0,1,0 are 7-bit syncsafe, giving 1 << 7
        // = 128 body bytes, matched by padding the frames to 128 below.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0});
        out.write(Arrays.copyOf(frames.toByteArray(), 128));
        out.write(Phone.mp3(3, null));
        PlaylistItem item = read("v2.mp3", out.toByteArray());
        assertEquals("Title two", item.SONG);
        assertEquals("Artist two", item.ARTIST);
        assertEquals("Album two", item.ALBUM);
        assertEquals(128, item.TAG);
        assertEquals(32, item.BITRATE);
    }

    // A frame header at the start of 3000 bytes
    byte[] header(int a_second, int a_third)
    {
        byte[] data = new byte[3000];
        data[0] = (byte)0xFF;
        data[1] = (byte)a_second;
        data[2] = (byte)a_third;
        return data;
    }

    @Test
    public void otherFrameHeaders() throws Exception
    {
        // The sync bytes sit at 2046 and 2047, and the zero bytes at 2048 and 2049 finish the
        // header, which the test still expects to be found.
        byte[] edge = new byte[4000];
        edge[2046] = (byte)0xFF;
        edge[2047] = (byte)0xFB;
        assertEquals(1, read("edge.mp3", edge).DID);
        // 0xF3 gives version bits 10 (MPEG-2) and layer III, and 0x90 gives bitrate index 9 and
        // sample-rate index 0, which for MPEG-2 are 80 kbit/s and 22050 Hz.
        PlaylistItem item = read("mpeg2.mp3", header(0xF3, 0x90));
        assertEquals(80, item.BITRATE);
        assertEquals(22050, item.SAMPLERATE);
        // 0xF9 gives the reserved version bits 01 and the reserved layer bits 00, for which the
        // test expects no bitrate.
        assertEquals(0, read("reserved.mp3", header(0xF9, 0x90)).BITRATE);
    }

    @Test
    public void cyrillicTagsShowAsCyrillic() throws Exception
    {
        Phone.folder();
        byte[] tag = Phone.id3v1("", "", "");
        // Windows-1251 bytes are copied over the empty title field at offset 3 and the artist
        // field at offset 33, so the screen must decode them as Cyrillic.
        byte[] song = "Песня".getBytes("windows-1251");
        byte[] artist = "Ёлка".getBytes("windows-1251");
        System.arraycopy(song, 0, tag, 3, song.length);
        System.arraycopy(artist, 0, tag, 33, artist.length);
        Phone.write("0/ru.mp3", Phone.mp3(3, tag));
        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        // A 30-byte tag body: the TPE1 frame is 4 + 7 + 11 = 22 bytes, and the 8 zero bytes after
        // it make up 30.
        v2.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 30});
        frame(v2, "TPE1", "Artist only");
        v2.write(new byte[8]);
        v2.write(Phone.mp3(3, null));
        Phone.write("0/artist.mp3", v2.toByteArray());
        Vector list = new Vector();
        list.addElement(new PlaylistItem("ru.mp3", "0:/"));
        list.addElement(new PlaylistItem("artist.mp3", "0:/"));
        // The files already exist when the MIDlet starts, and the list is set directly instead of
        // being chosen in a browser.
        MainWindow win = Phone.start().main_win;
        win.setPlayList(list);
        assertTrue(Phone.screen().containsAll(Arrays.asList("Песня", "Ёлка")));
        // The player fills to_play after setPlayList returns, so the key press waits until both
        // items are there.
        Phone.await(() -> win.to_play.size() == 2);
        // Key 6 is expected to bring the second item on screen, whose only tag field is its
        // artist.
        win.keyPressed(Canvas.KEY_NUM6);
        assertTrue(Phone.screen().contains("Artist only"));
    }
}
