package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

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
        if(Phone.root == null)
            Phone.folder();
        Phone.write("0/" + a_file, a_data);
        PlaylistItem item = new PlaylistItem(a_file, "0:/");
        MP3.getMP3Poperties(item);
        return item;
    }

    @Test
    public void id3v1FieldsAndFrameHeader() throws Exception
    {
        String song = "A song title thirty chars long";
        String artist = "The artist of thirty chars, ok";
        String album = "An album name thirty chars lng";
        byte[] data = Phone.mp3(4, Phone.id3v1(song, artist, album));
        PlaylistItem item = read("full.mp3", data);
        assertEquals(song, item.SONG);
        assertEquals(artist, item.ARTIST);
        assertEquals(album, item.ALBUM);
        assertEquals(32, item.BITRATE);
        assertEquals(44100, item.SAMPLERATE);
        assertEquals("mono", item.MODE);
        assertEquals((int)(data.length / 32 * 0.008), item.TIME);
        assertEquals(1, item.DID);
    }

    void frame(ByteArrayOutputStream a_out, String a_name, String a_text) throws Exception
    {
        byte[] text = a_text.getBytes();
        a_out.write(a_name.getBytes());
        a_out.write(new byte[]{0, 0, 0, (byte)(text.length + 1), 0, 0, 0});
        a_out.write(text);
    }

    @Test
    public void id3v2Frames() throws Exception
    {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TSSE", "encoder");
        frame(frames, "TIT2", "Title two");
        frame(frames, "TPE1", "Artist two");
        frame(frames, "TALB", "Album two");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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

    @Test
    public void cyrillicTagsShowAsCyrillic() throws Exception
    {
        Phone.folder();
        byte[] tag = Phone.id3v1("", "", "");
        byte[] song = "Песня".getBytes("windows-1251");
        byte[] artist = "Ёлка".getBytes("windows-1251");
        System.arraycopy(song, 0, tag, 3, song.length);
        System.arraycopy(artist, 0, tag, 33, artist.length);
        Phone.write("0/ru.mp3", Phone.mp3(3, tag));
        Vector list = new Vector();
        list.addElement(new PlaylistItem("ru.mp3", "0:/"));
        Phone.start().main_win.setPlayList(list);
        assertTrue(Phone.screen().containsAll(Arrays.asList("Песня", "Ёлка")));
    }
}
