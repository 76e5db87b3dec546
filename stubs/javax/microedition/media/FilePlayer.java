// Stand-in for the phone's MP3 player, made by the Manager stand-in. There is
// no sound device: it reads the MPEG frames with JLayer's Bitstream and takes
// each frame's duration as it goes, then posts END_OF_MEDIA from its own thread.
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

class FilePlayer implements Player, VolumeControl, Runnable
{
    private java.io.File m_file;
    private Bitstream m_bitstream;
    private Header m_first;
    private int m_first_byte;
    private int m_state = UNREALIZED;
    private Thread m_thread;
    private float m_ms;
    private Vector m_listeners = new Vector();
    private int m_level = 100;
    private boolean m_muted;

    FilePlayer(java.io.File a_file)
    {
        m_file = a_file;
    }

    // Reads past a leading ID3v2 tag to the first MPEG frame
    public synchronized void realize() throws MediaException
    {
        if(m_state != UNREALIZED)
            return;
        try
        {
            m_bitstream = new Bitstream(new FileInputStream(m_file));
            m_first = m_bitstream.readFrame();
            RandomAccessFile raf = new RandomAccessFile(m_file, "r");
            m_first_byte = m_bitstream.header_pos();
            raf.seek(m_first_byte);
            int prev = 0, b;
            while((b = raf.read()) != -1 && !(prev == 0xFF && (b & 0xE0) == 0xE0))
            {
                prev = b;
                m_first_byte++;
            }
            raf.close();
            m_first_byte--;
        }
        catch(Exception e)
        {
            throw new MediaException(e.toString());
        }
        if(m_first == null)
            throw new MediaException("No MPEG frame in " + m_file);
        m_state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException
    {
        realize();
        if(m_state == REALIZED)
            m_state = PREFETCHED;
    }

    public synchronized void start() throws MediaException
    {
        prefetch();
        if(m_state != PREFETCHED)
            return;
        m_state = STARTED;
        if(m_thread == null)
        {
            System.out.println("Playing " + m_file + " from byte " + m_first_byte);
            m_thread = new Thread(this);
            m_thread.setDaemon(true);
            m_thread.start();
        }
        notifyAll();
    }

    public synchronized void stop() throws MediaException
    {
        if(m_state == STARTED)
            m_state = PREFETCHED;
    }

    /**
     * Does nothing in this stub, whereas MMAPI deallocate frees resources and moves a PREFETCHED
     * player back to REALIZED.
     */
    public void deallocate()
    {
    }

    /**
     * No CLOSED event goes to the listeners here, unlike MMAPI, which posts one on close.
     */
    public synchronized void close()
    {
        m_state = CLOSED;
        notifyAll();
    }

    // The next frame once started, null when closed
    private synchronized Header next() throws Exception
    {
        while(m_state == PREFETCHED)
            wait();
        if(m_state == CLOSED)
            return null;
        if(m_first != null)
        {
            Header h = m_first;
            m_first = null;
            return h;
        }
        m_bitstream.closeFrame();
        return m_bitstream.readFrame();
    }

    public void run()
    {
        long slept = 0;
        try
        {
            Header h;
            while((h = next()) != null)
            {
                m_ms += h.ms_per_frame();
                Thread.sleep((long)m_ms - slept);
                slept = (long)m_ms;
            }
            m_bitstream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        synchronized(this)
        {
            if(m_state == CLOSED)
                return;
            m_state = PREFETCHED;
        }
        for(int i = 0; i < m_listeners.size(); i++)
            ((PlayerListener)m_listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
    }

    public long setMediaTime(long a_time) throws MediaException
    {
        throw new MediaException("setMediaTime");
    }

    public long getMediaTime()
    {
        return (long)(m_ms * 1000);
    }

    public int getState()
    {
        return m_state;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "audio/mpeg";
    }

    /**
     * The count is ignored, so the file plays once, whereas MMAPI would play it that many times,
     * or loop it for -1.
     */
    public void setLoopCount(int a_count)
    {
    }

    public void addPlayerListener(PlayerListener a_listener)
    {
        m_listeners.addElement(a_listener);
    }

    public void removePlayerListener(PlayerListener a_listener)
    {
        m_listeners.removeElement(a_listener);
    }

    public Control[] getControls()
    {
        return new Control[]{this};
    }

    public Control getControl(String a_type)
    {
        return a_type.endsWith("VolumeControl")? this:null;
    }

    public void setMute(boolean a_mute)
    {
        m_muted = a_mute;
    }

    public boolean isMuted()
    {
        return m_muted;
    }

    /**
     * The level is only stored and clamped, with no VOLUME_CHANGED event, which MMAPI posts to
     * listeners on a change.
     */
    public int setLevel(int a_level)
    {
        m_level = Math.max(0, Math.min(100, a_level));
        return m_level;
    }

    public int getLevel()
    {
        return m_level;
    }
}
