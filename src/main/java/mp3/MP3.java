/*
 * Reads an MP3 file's tag text and the first MPEG frame header it finds, and writes the results
 * into a PlaylistItem. The static entry point builds a throwaway instance whose constructor opens
 * the file and tries an ID3v1 block in the last 128 bytes. If there is none, it falls back to
 * ID3v2 text frames at the start of the file. Either path then scans for a frame sync to fill
 * bitrate, sample rate, mode, duration and TAG. The file descriptor, m_level and m_layer are
 * shared instance state, and m_level and m_layer must be set before convertBitrate and
 * convertSamplerate read them.
 */
package mp3;

import com.siemens.mp.io.File;

import mps.PlaylistItem;

public class MP3
{
    //---------------------------------------------------
    // Constants
    //---------------------------------------------------
    public static final int MODE_STEREO            = 0;
    /**
     * The four codes follow the order of the two channel-mode header bits, so convertMode can
     * return a table entry by that 0 to 3 index; only MODE_MONO is reported as mono.
     */
    public static final int MODE_JOINT_STEREO      = 1;
    public static final int MODE_DUAL_CHANNEL      = 2;
    public static final int MODE_MONO              = 3;

    //---------------------------------------------------
    // Data
    //---------------------------------------------------
    private File m_file = new File();
    /**
     * Descriptor from m_file.open; every seek, read and length call in this class goes through it,
     * so it is valid only between the open and close in the constructor.
     */
    private int m_file_desc;
    /**
     * 1 or 2, decoded from bit 3 of the second header byte; picks the bitrate column group and
     * whether the sample rate is halved.
     */
    private int m_level;
    /**
     * 0 for the reserved layer code, otherwise 1 to 3 from convertLayer; 0 makes convertBitrate
     * return 0.
     */
    private int m_layer;

    //---------------------------------------------------
    // Is used to retrive MP3 file parameters(bitrate, artist, title etc.)
    //---------------------------------------------------
    public static void getMP3Poperties(PlaylistItem a_pli) throws Exception
    {
    	// The instance is discarded at once; all results reach the caller through fields written
    	// into a_pli.
    	new MP3(a_pli);
    }
    
    //---------------------------------------------------
    // Will consequently read mp3 file parameters
    //---------------------------------------------------
    private MP3(PlaylistItem a_pli) throws Exception
    {
        // Check if we could open the file
        if(File.exists(a_pli.PATH + a_pli.FILE) == -1)
            return;
        // If the existence check or this open fails, the constructor returns before setting DID,
        // so the item stays unmarked.
        m_file_desc = m_file.open(a_pli.PATH + a_pli.FILE);
        if(m_file_desc == -1)
            return;
        // Check for ID3
        boolean is_parsed = parseID3(a_pli);
        // When no ID3v1 block is found, parseID3 has already rewound to offset 0; getHeader seeks
        // there again anyway.
        if(!is_parsed)
        {
            // Check for ID3v2
            parseID3v2(a_pli);
        }
        // The file is closed before DID is set, so an item marked parsed never leaves a descriptor
        // open from here.
        m_file.close(m_file_desc);
        // Mark the item as parsed
        a_pli.DID = 1;
    }
    //---------------------------------------------------
    // Check for ID3
    //---------------------------------------------------
    private boolean parseID3(PlaylistItem a_pli)
    {
        // We need to read only last 128 bytes of file
        int seek = m_file.length(m_file_desc) - 128;
        m_file.seek(m_file_desc, seek);
        byte[] tag = new byte[128];
        // The block holds a 3-byte marker, then 30-byte title, artist and album fields at offsets
        // 3, 33 and 63; the fields are space or zero padded, hence the trim calls below.
        m_file.read(m_file_desc, tag, 0, tag.length);
        // Decoded with the platform default charset.
        String s_tag = new String(tag);
        if(s_tag.substring(0, 3).equals("TAG"))
        {
            // ID3 tag is detected, 
            // now we should fill data
            a_pli.SONG = s_tag.substring(3, 33).trim();
            a_pli.ARTIST = s_tag.substring(33, 63).trim();
            a_pli.ALBUM = s_tag.substring(63, 93).trim();
            // Find mp3 parameters
            int id3v2_size = getHeader();
            getParameters(a_pli, id3v2_size);
            return true;
        }
        // Rewinds so the next header check starts from the first byte of the file.
        m_file.seek(m_file_desc, 0);
        return false;
    }
    //---------------------------------------------------
    // Read mp3 tags ID3v2
    //---------------------------------------------------
    private void parseID3v2(PlaylistItem a_pli)
    {
        // 0 when there is no valid header, in which case getFrames is skipped and the frame search
        // starts at offset 0.
        int id3v2_size = getHeader();
        // The upper bound caps the buffer getFrames allocates to hold the tag body.
        if(id3v2_size > 0 && id3v2_size < 1000000)
        {
            getFrames(a_pli, id3v2_size);
        }            
        // Runs whether or not frames were read, with the same size used as the search offset.
        getParameters(a_pli, id3v2_size);
    }
    //---------------------------------------------------
    // Reads ID3v2 tags
    //---------------------------------------------------
    private int getHeader()
    {
        byte[] head = new byte[10];
        m_file.seek(m_file_desc, 0);
        // The read leaves the file position at byte 10, where getFrames starts reading without a
        // seek of its own.
        int get_head = m_file.read(m_file_desc, head, 0, head.length);
        if(!isHeader(head) || get_head == -1)
            return 0;
        // Each of bytes 6 to 9 contributes 7 bits, most significant first, which isHeader ensures
        // by rejecting any of them at 128 or more; e.g. bytes 0, 0, 2, 1 give (2 << 7) + 1 = 257.
        return (head[9] & 0xFF) + ((head[8] & 0xFF) << 7) + ((head[7] & 0xFF) << 14) + ((head[6] & 0xFF) << 21);
    }
    //---------------------------------------------------
    // ID3v2 tag detect
    //---------------------------------------------------
    private boolean isHeader(byte[] head)
    {
        if(head[0] == 'I' && head[1] == 'D' && head[2] == '3')
        {
            // Bytes 3 and 4 are the version bytes; a value of 0xFF reads as -1 in a signed byte
            // and rejects the header.
            if(head[3] == -1 || head[4] == -1)
                return false;
            // Signed compare: a flags byte of 1 to 127 rejects the header, while 0 and any byte
            // with the top bit set pass.
            if(head[5] > 0)
                return false;
            if((head[6] & 0xFF) >= 128 || (head[7] & 0xFF) >= 128 || (head[8] & 0xFF) >= 128 || (head[9] & 0xFF) >= 128)
                return false;
            return true;
        }
        return false;
    }
    //---------------------------------------------------
    // Ectracts song, artist, album from ID3v2 tags
    //---------------------------------------------------
    private void getFrames(PlaylistItem a_pli, int a_id3v2_size)
    {
        byte[] frames = new byte[a_id3v2_size];
        // Reads the tag body from the current position, which getHeader leaves at byte 10.
        m_file.read(m_file_desc, frames, 0, frames.length);
        // Each frame is a 4-byte name, a 4-byte size, 2 flag bytes, then data; i is advanced
        // inside the loop, not in the for header.
        for (int i = 0, length = frames.length; i < length; )
        {                    
            // Check for existence of data
            if(a_pli.ALBUM != null && a_pli.ARTIST != null && a_pli.SONG != null)
                return;
            // Fewer than 11 bytes cannot hold a 10-byte frame header plus at least one data byte.
            if(length - i < 11)
                return;
            
            // Get frame name
            byte[] name_bytes = new byte[]{frames[i++], frames[i++], frames[i++], frames[i]};
            String name = new String(name_bytes);
            if(name == null) return;
    
            // Get frame size
            byte[] size_bytes = new byte[]{frames[++i], frames[++i], frames[++i], frames[++i]};
            long size = 0;
            for(int j = 0; j < size_bytes.length; j++)
            {
                int shift = (size_bytes.length - j - 1) * 8;
                // A plain 8-bit big-endian size, not the 7-bit form of the tag header; e.g. bytes
                // 00 00 01 05 give 261.
                size += ((size_bytes[j] & 0xFF) << shift); 
            }
            // A zero size, which all-zero padding after the last frame yields, ends the scan; a
            // first size byte of 128 or more shifts into a negative int and ends it too.
            if(size <= 0) return;
            // skip flags
            i += 2;
            // Frame data must fit into the rest of the tag
            if(size > length - i - 1) return;
    
            // Copy frame data
            if(name.equals("TPE1"))
            {
                // After the flag skip i sits on the last flag byte, so the data starts at i + 1,
                // which is why the bound check above subtracts one more; frames of other names are
                // skipped by adding size + 1 to reach the next name.
                byte[] artist = new byte[(int)size];                        
                i++;
                System.arraycopy(frames, i, artist, 0, artist.length);
                // The data still begins with the text-encoding byte; trim removes it whenever it
                // decodes to a character at or below space.
                a_pli.ARTIST = new String(artist).trim();
                // Leaves i on the first name byte of the next frame.
                i += artist.length;
            }
            else if(name.equals("TIT2"))
            {
                byte[] song = new byte[(int)size];
                i++;
                System.arraycopy(frames, i, song, 0, song.length);
                a_pli.SONG = new String(song).trim();
                i += song.length;
            }
            else if(name.equals("TALB"))
            {
                byte[] album = new byte[(int)size];
                i++;
                System.arraycopy(frames, i, album, 0, album.length);
                a_pli.ALBUM = new String(album).trim();
                i += album.length;
            }
            else
            {
                // skip frame data
                i += size + 1;
            }
        }         
    }
    //---------------------------------------------------
    // Extracts mp3 file parameters
    //---------------------------------------------------
    private void getParameters(PlaylistItem a_pli, int a_id3v2_size)
    {
        int second = 0;
        int third = 0;
        int fourth = 0;
        int length = 2048;
        byte[] search_frame = new byte[length];
        int file_size = m_file.length(m_file_desc);
        m_file.seek(m_file_desc, a_id3v2_size);
        // Only one 2048-byte block is searched: the loop returns when i reaches 1, and when fewer
        // than 2048 bytes follow the offset the body never runs and nothing is set.
        for(int i = 0; file_size - a_id3v2_size - i * length >= length; i++)
        {
            if(i == 1)
                return ;
            m_file.read(m_file_desc, search_frame, 0, length);
            for(int j = 0; j < search_frame.length; j++)
            {
                // Sync test: a 0xFF byte followed by a byte of 0xE0 or more, with j + 3 inside the
                // block so all three header bytes after it can be read.
                if((search_frame[j] & 0xFF) == 0xFF &&
                   j + 3 < search_frame.length &&
                   (search_frame[j + 1] & 0xFF) >= 0xE0)
                {
                    // The header bytes are kept sign-extended; getBit tests only bits 0 to 7,
                    // which sign extension leaves unchanged.
                    second = search_frame[++j];
                    third = search_frame[++j];
                    fourth = search_frame[++j];
                    // Bit 3 set means level 1, clear means level 2; both fields must be assigned
                    // here before the bitrate and sample-rate conversions below read them.
                    m_level = getBit(second, 3) == 1? 1:2;
                    m_layer = convertLayer(getBit(second, 2), getBit(second, 1));
                    // Bits 7 to 4 of the third byte form the bitrate index, bits 3 and 2 the
                    // sample-rate index, and bits 7 and 6 of the fourth byte the channel mode.
                    int bitrate = convertBitrate(getBit(third, 7), getBit(third, 6), getBit(third, 5), getBit(third, 4));
                    a_pli.BITRATE = bitrate;
                    a_pli.SAMPLERATE = convertSamplerate(getBit(third, 3), getBit(third, 2));
                    int mode = convertMode(getBit(fourth, 7), getBit(fourth, 6));
                    a_pli.MODE = mode < MODE_MONO? "stereo":"mono";
                    if(bitrate != 0)
                        a_pli.TIME = (int)Math.floor(((file_size - a_id3v2_size) / bitrate) * 0.008);
                    // Records the offset the search began at, 0 when no ID3v2 header was found.
                    a_pli.TAG = a_id3v2_size;
                    return;
                }
            }
        }
    }
    //---------------------------------------------------
    // Extracts bit from byte
    //---------------------------------------------------
    private int getBit(int a_input, int a_bit)
    {
        // For bit 7 the mask is 0x80, which is positive as an int, so the test also works on
        // sign-extended negative bytes.
        if((a_input & (1 << a_bit)) > 0)
            return 1;
        return 0;
    }
    //---------------------------------------------------
    // Converts bitrate
    //---------------------------------------------------
    private int convertBitrate(int a_bit_a, int a_bit_b, int a_bit_c, int a_bit_d)
    {
        // Bitrate convertion table
        int [][] convert = 
        {   
            //Version 1       //Version 2
            //0  1   2         3  4  5
            {0, 0, 0,           0, 0, 0},//1
            {32, 32, 32,        32, 8, 8},//2
            {64, 48, 40,        48, 16, 16},//3
            {96, 56, 48,        56, 24, 24},//4
            {128, 64, 56,       64, 32, 32},//5
            {160, 80, 64,       80, 40, 40},//6
            {192, 96, 80,       96, 48, 48},//7
            {224, 112, 96,      112, 56, 56},//8
            {256, 128, 112,     128, 64, 64},//9
            {288, 160, 128,     144, 80, 80},//10
            {320, 192, 160,     160, 96, 96},//11
            {352, 224, 192,     176, 112, 112},//12
            {384, 256, 224,     192, 128, 128},//13
            {416, 320, 256,     224, 144, 144},//14
            {448, 384, 320,     256, 160, 160},//15
            {0, 0, 0,           0, 0, 0}
        };
        
        // Reserved layer has no bitrate
        if(m_layer == 0)
            return 0;
        // Example: bits 1, 0, 0, 1 give row 9; level 1 with layer 3 gives column (1 - 1) * 3 + 3 -
        // 1 = 2, so the result is 128.
        int index1 = (a_bit_a << 3) | (a_bit_b << 2) | (a_bit_c << 1) | a_bit_d;
        // Columns 0 to 2 are level 1 layers 1 to 3 and columns 3 to 5 are level 2 layers 1 to 3;
        // m_layer must be 1 to 3 here, which the check above ensures.
        int index2 = (m_level - 1) * 3 + m_layer - 1;
        return convert[index1][index2];
    }
    //---------------------------------------------------
    // Converts sample rate
    //---------------------------------------------------
    private int convertSamplerate(int a_bit_a, int a_bit_b)
    {
        int sample = 0;
        // Codes 0 to 2 map to 44100, 48000 and 32000; code 3 yields 0.
        switch((a_bit_a << 1) | a_bit_b)
        {
            case 0:
                sample = 44100;
                break;
            case 1:
                sample = 48000;
                break;
            case 2:
                sample = 32000;
                break;
            case 3:
                sample = 0;
                break;
        }
        // Level 2 halves the rate, e.g. code 0 gives 22050; code 3 stays 0 either way.
        if(m_level == 1)
            return sample;
        else
            return  sample / 2;
    }
    //---------------------------------------------------
    // Converts mode
    //---------------------------------------------------
    private int convertMode(int a_bit_a, int a_bit_b)
    {
        final int[] mode_table = new int[] 
                                    {
                                        MODE_STEREO,
                                        MODE_JOINT_STEREO,
                                        MODE_DUAL_CHANNEL,
                                        MODE_MONO
                                    };
        // The two bits form an index 0 to 3, always within the four-entry table.
        return mode_table[(a_bit_a << 1) | a_bit_b];
    }
    //---------------------------------------------------
    // Converts layer
    //---------------------------------------------------
    private int convertLayer(int a_bit_a, int a_bit_b)
    {
        if(a_bit_a == 0 && a_bit_b == 0)
            return 0;
        // Codes 01, 10 and 11 map to layers 3, 2 and 1; e.g. bits 1, 0 give 4 - 2 = 2.
        return 4 - ((a_bit_a << 1) + a_bit_b);
    }
}
