/*
 * A plain data record for one playlist entry: file name and path, tag text, audio properties, and
 * a played flag.
 */
package mps;

public class PlaylistItem 
{
	public int           TAG;
	public String PATH;
	public String   FILE;
	public boolean PLAYED = false;
	public String  SONG;
	public String  ALBUM;
	public String  ARTIST;
	public int           SAMPLERATE;
	public int           BITRATE;
	public int           TIME;
	public String  MODE;
	public byte DID;

	public PlaylistItem()
	{
  }

	public PlaylistItem(String a_file, String a_path)
	{
		FILE = a_file;
		PATH = a_path;
	}

}
