// Stand-in for the Siemens phone's file API (com.siemens.mp.io.File).
// The phone's drives lie in a local folder named by the system property
// "siemens.fs" (default "phone"): "0:/a" is <folder>/0/a, "4:/a" is
// <folder>/4/a, and a name with no drive lies in the folder itself.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class File
{
    private static Vector descriptors = new Vector();

    // Maps a phone file name to a local one
    public static java.io.File toLocal(String a_name)
    {
        String root = System.getProperty("siemens.fs");
        if(root == null)
            root = "phone";
        if(a_name.length() > 2 && a_name.charAt(1) == ':')
            return new java.io.File(new java.io.File(root, a_name.substring(0, 1)), a_name.substring(3));
        return new java.io.File(root, a_name);
    }

    // Opens the file for reading and writing, creating it when missing
    public int open(String a_name)
    {
        try
        {
            RandomAccessFile raf = new RandomAccessFile(toLocal(a_name), "rw");
            synchronized(descriptors)
            {
                descriptors.addElement(raf);
                return descriptors.size();
            }
        }
        catch(IOException e)
        {
            return -1;
        }
    }

    private static RandomAccessFile get(int a_descr)
    {
        synchronized(descriptors)
        {
            if(a_descr < 1 || a_descr > descriptors.size())
                return null;
            return (RandomAccessFile)descriptors.elementAt(a_descr - 1);
        }
    }

    public int read(int a_descr, byte[] a_buf, int a_off, int a_len)
    {
        try
        {
            return get(a_descr).read(a_buf, a_off, a_len);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public int write(int a_descr, byte[] a_buf, int a_off, int a_len)
    {
        try
        {
            get(a_descr).write(a_buf, a_off, a_len);
            return a_len;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public int seek(int a_descr, int a_pos)
    {
        try
        {
            get(a_descr).seek(a_pos);
            return a_pos;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public int length(int a_descr)
    {
        try
        {
            return (int)get(a_descr).length();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public int close(int a_descr)
    {
        try
        {
            get(a_descr).close();
            synchronized(descriptors)
            {
                descriptors.setElementAt(null, a_descr - 1);
            }
            return 0;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int exists(String a_name)
    {
        return toLocal(a_name).isFile()? 1:-1;
    }

    public static int delete(String a_name)
    {
        return toLocal(a_name).delete()? 1:-1;
    }

    // The names in a folder, sub-folders with a trailing "/"
    public static String[] list(String a_dir)
    {
        java.io.File dir = toLocal(a_dir);
        String[] names = dir.list();
        if(names == null)
            return null;
        Arrays.sort(names);
        for(int i = 0; i < names.length; i++)
        {
            if(new java.io.File(dir, names[i]).isDirectory())
                names[i] += "/";
        }
        return names;
    }
}
