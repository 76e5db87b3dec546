/*
 * Shows a file browser as an IMPLICIT List, starting from two storage roots, and turns the user's
 * choice into PlaylistItems for the main window. A mode fixed at construction decides what is
 * listed and what choosing does. Modes 0 and 1 list folders, MP3 and PLT files and replace or
 * extend the playlist. Mode 2 hides MP3 files, loads PLT playlists and records the choice in
 * MpS.cfg, and mode 3 offers Save to write the current playlist as a PLT file into the browsed
 * folder. createList rebuilds the List from path on each move; the static stack keeps selected
 * indices so fillList can put the cursor back on return or on the next construction.
 */
package mps;

import com.siemens.mp.io.File;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class FileManager implements CommandListener
{   
	//Fields
    private Command open, select, save, cancel;
    /**
     * Current directory with trailing slash, e.g. 0:/Music/; the empty string stands for the list
     * of roots.
     */
    private String path = ""; 
    private String back = "..";
    /**
     * Root entries; commandAction maps index 0 to 0:/ and index 1 to 4:/ by comparing the chosen
     * name with these strings.
     */
    private String[] root_file_list =   {
                                            "Мои файлы", 
                                            "Мульт.карта"
                                        };
    /**
     * Names in the same order as the List entries, so a List index also indexes this array;
     * createList replaces it on every rebuild.
     */
    private String[] file_list = root_file_list;
    
    private MmpsPlayer m_midlet;
    /**
     * Replaced by each fillList call; commandAction reads the selection and entry names from
     * whichever List was built last.
     */
    static List FM;
    static String MP3 = ".mp3";  
    static String PLT = ".plt"; 
    /**
     * Parallel to root_file_list; the images are taken from MainWindow's static fields when each
     * instance is created.
     */
    private Image[] root_img =  {
                                    MainWindow.stuff_img,
                                    MainWindow.mmc_img
                                };
    
    /**
     * Selection at the time of the last command; play, Save and Cancel push it onto stack.
     */
    private int index;
    /**
     * Shared by all instances and created only once; holds Integer list indices, one pushed per
     * folder entered and one when the browser is left.
     */
    public static Stack stack;
    /**
     * When true, the next fillList pops stack to restore the cursor; set by the constructor and by
     * going up with ..
     */
    private boolean check_stack = false;
    /**
     * 0 replace playlist, 1 append, 2 PLT only, 3 save; read by createList, fillList, select and
     * play.
     */
    private int regim = 0;
    /**
     * Integer indices into the current List of entries shown with sel_img.
     */
    private Vector m_selected_files = new Vector();
    
    //Constructor
    FileManager(MmpsPlayer a_midlet, int a_regim)
    {
        regim = a_regim;
        open = new Command("Open", Command.ITEM, 2);
        // Only one of save and select is created, so in mode 3 the select branch of commandAction
        // is never taken and in other modes the save branch is not.
        if(a_regim == 3)
            save = new Command("Save", Command.ITEM, 1);
        else
            select = new Command("Select", Command.ITEM, 1);
        cancel = new Command("", Command.BACK, 1);
        m_midlet = a_midlet;
        if(stack == null)
        {
    	    stack = new Stack();
        }
        path = MainWindow.path;
        // Lets the first fillList pop the index pushed when a browser was last left, so the cursor
        // returns to the same entry.
        check_stack = true;
        createList(path);
    }
    //Fills the List of filemanager
    private void fillList(String[] a_file_list, Image[] a_img_list)
    {
    	// Each call builds a new List and makes it current; the old List's entries and marks are
    	// gone.
    	FM = new List(regim == 3? "     Select dir":"     Select dir/file", List.IMPLICIT, a_file_list, a_img_list);
        if(!stack.empty() && check_stack)
        	FM.setSelectedIndex(((Integer)stack.pop()).intValue(), true); //enter to the path
        // Makes the implicit select action arrive as List.SELECT_COMMAND, which commandAction
        // handles like Open.
        FM.setSelectCommand(List.SELECT_COMMAND);
        FM.addCommand(open);
        FM.addCommand(cancel);
        if(regim == 3)
            FM.addCommand(save);
        else
            FM.addCommand(select);
    	FM.setCommandListener(this);
    	Display.getDisplay(m_midlet).setCurrent(FM);
    }
    //Create the List of filemanager
    private void createList(String a_path)
    {
        // The empty path shows the two roots with their images instead of a directory listing.
        if(a_path.equals(""))
        {
            file_list = root_file_list;
            fillList(root_file_list, root_img);
            return;
        }
        String[] name_list = File.list(a_path);
        if(name_list != null)
        {
            Vector f_list = new Vector();
            Vector img_list = new Vector();
            Image[] out_img = null;
        	// .. is always entry 0 of a directory list and has no image.
        	f_list.addElement(back);
        	img_list.addElement(null);
            for(int i = 0; i < name_list.length; i++)
            {
                if(name_list[i].endsWith("/"))
                {//Добавляет папку в список
                	img_list.addElement(MainWindow.folder_img);
                	f_list.addElement(name_list[i]);
                }
                else if(isMP3(name_list[i]) && regim != 2) 
                {//Добавляет MP3
                	img_list.addElement(MainWindow.mp3_img);
                	f_list.addElement(name_list[i]);
                }
                else if(isPLT(name_list[i]))
                {//Добавляет PLT
                	img_list.addElement(MainWindow.plt_img);
                	f_list.addElement(name_list[i]);
                }
            }
            file_list = new String[f_list.size()];
            f_list.copyInto(file_list);
            out_img = new Image[img_list.size()];
            img_list.copyInto(out_img);
            fillList(file_list, out_img);
        }
        else 
        {
            // When the directory cannot be listed, only .. is offered so the user can still go
            // back.
            file_list = new String[]{back};
            fillList(file_list, null);
        }
    }
    //Rucursive read of directory
    private void readDirectory(String a_path, Vector a_to_play)
    {
        String[] name_list = File.list(a_path);
        if(name_list == null)
            return;
        for(int i = 0; i < name_list.length; i++)
        {
            // Descends into each subfolder depth first and adds MP3 files in listing order; PLT
            // files are not expanded here.
            if(name_list[i].endsWith("/"))
                readDirectory(a_path + name_list[i], a_to_play);
            else if(isMP3(name_list[i]))
                a_to_play.addElement(new PlaylistItem(name_list[i], a_path));
        }
    }
    //Main commands handler
    public void commandAction(Command com, Displayable screen) 
    {
        // Cleared so that only going up with .. re-enables popping a stored index.
        check_stack = false;
        index = FM.getSelectedIndex();
        // -1 means an empty List; then only Cancel is handled.
        if(index != -1)
        {
            if(com == open || com == List.SELECT_COMMAND)
            {
                if( file_list[index].equals("..") )
                {
                    // Drops the last folder: for 0:/Music/Rock/ the search runs on 0:/Music/Roc,
                    // finds the slash at 8 and keeps 0:/Music/; from 0:/ no slash is found and
                    // path becomes the empty root.
                    path = path.substring(0, path.substring(0, path.length() - 2).lastIndexOf('/') + 1);
                    // The index pushed on entering this folder is popped by fillList, putting the
                    // cursor back on that folder.
                    check_stack = true;
                }
                else if( file_list[index].endsWith("/"))
                {
                    path = path + file_list[index];
                    stack.push(new Integer(index));
                }
                else if(file_list[index].equals(root_file_list[0]))
                {
                    path = "0:/";
                    stack.push(new Integer(index));
                }
                else if(file_list[index].equals(root_file_list[1]))
                {
                    path = "4:/";
                    stack.push(new Integer(index));
                }
                else
                {
                    // Open on a file plays the marked entries if there are any, whichever file the
                    // cursor is on; names are read from the List through the stored indices.
                    if(m_selected_files.size() > 0)
                    {
                        Vector to_play = new Vector();
                        Enumeration enumer = m_selected_files.elements();
                        while(enumer.hasMoreElements())
                        {
                            String file_name = FM.getString(((Integer)enumer.nextElement()).intValue());
                            if(isMP3(file_name))
                                to_play.addElement(new PlaylistItem(file_name, path));
                            else if(isPLT(file_name))
                            {
                                Vector plt_items = parsePlt(path + file_name);
                                if(plt_items.size() > 0)
                                {
                                    Enumeration plt_files = plt_items.elements();
                                    while(plt_files.hasMoreElements())
                                    {
                                        to_play.addElement(plt_files.nextElement());
                                    }
                                }
                            }   
                        }
                        // play does nothing for an empty vector, leaving the browser shown and the
                        // marks in place.
                        play(to_play);
                    }
                    else if(isMP3(file_list[index]))
                        select(file_list[index]);
                    else if(isPLT(file_list[index]))
                        select(file_list[index]);
                    // Skips the rebuild below, so a file choice never resets the list or its
                    // marks.
                    return;
                }
                // Marks are List indices and would point into a different list after createList,
                // so they are dropped first.
                m_selected_files.removeAllElements();
                createList(path);
            }
            else if(com == select)
            {
                if(isMP3(file_list[index]))
                {
                    Integer sel_i = new Integer(index);
       	            // Integer compares by value, so contains and removeElement find the index
       	            // stored by an earlier toggle.
       	            if(m_selected_files.contains(sel_i))
                	{
                        m_selected_files.removeElement(sel_i);
                        String file_name = FM.getString(index);
                        FM.set(index, file_name, MainWindow.mp3_img);
                    }
                    else
                    {    
                        m_selected_files.addElement(sel_i);
                        String file_name = FM.getString(index);
                        FM.set(index, file_name, MainWindow.sel_img);
                    }
                }
                else if(isPLT(file_list[index]))
                {
                    Integer sel_i = new Integer(index);
       	            if(m_selected_files.contains(sel_i))
                	{
                        m_selected_files.removeElement(sel_i);
                        String file_name = FM.getString(index);
                        FM.set(index, file_name, MainWindow.plt_img);
                    }
                    else
                    {    
                        m_selected_files.addElement(sel_i);
                        String file_name = FM.getString(index);
                        FM.set(index, file_name, MainWindow.sel_img);
                    }
                }
                else
                {
                    // For a folder or .., existing marks are reset to their file images and the
                    // chosen entry is marked before select runs on it.
                    if(m_selected_files.size() > 0)
                    {
                        Enumeration enumer = m_selected_files.elements();
                        while(enumer.hasMoreElements())
                        {
                            int i = ((Integer)enumer.nextElement()).intValue();
                            String file_name = FM.getString(i);
                            if(isMP3(file_name))
                                FM.set(i, file_name, MainWindow.mp3_img);
                            else if(isPLT(file_name))
                                FM.set(i, file_name, MainWindow.plt_img);
                        }
                    }
                    FM.set(index, FM.getString(index), MainWindow.sel_img);
                    try
                    {
                        // Pauses the calling thread for 200 ms between marking the entry and
                        // acting on it.
                        Thread.sleep(200);
                    } 
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Placed in finally so select still runs if the sleep is interrupted.
                        select(file_list[index]);
                    }
                }
            }
            else if(com == save)
            {
                savePlaylist();
                MainWindow.path = path;
                // Pushed so the next FileManager restores the cursor to this entry.
                stack.push(new Integer(index));
                // Makes the main window its own previous window before it is shown.
                m_midlet.getMainWindow().prev_window = m_midlet.getMainWindow();
                Display.getDisplay(m_midlet).setCurrent(m_midlet.getMainWindow());
            }
        }
        // Checked outside the index test, so Cancel also works on an empty List.
        if(com == cancel)
        {
            m_selected_files.removeAllElements();
            MainWindow.path = path;
            stack.push(new Integer(index));
            // Returns to whatever window the main window recorded as previous.
            Display.getDisplay(m_midlet).setCurrent(m_midlet.getMainWindow().prev_window);
        }
    }
    //Is used to check the MP3 file extension
    private static boolean isMP3(String a_file)
    {
        boolean result = false;
        // Needs more than four characters, so a name that is only .mp3 is rejected; the compare
        // ignores case, e.g. SONG.MP3 matches.
        if(a_file.length() > 4)
            result = a_file.substring(a_file.length() - 4).equalsIgnoreCase(MP3);
        return result;
    }
    //Is used to check the PLT file extension
    private static boolean isPLT(String a_file)
    {
        boolean result = false;
        if(a_file.length() > 4)
            result = a_file.substring(a_file.length() - 4).equalsIgnoreCase(PLT);
        return result;
    }
    //Is used to save current playlist to a new plt file
    private void savePlaylist()
    {
        int num = -1;
    	MainWindow main_win = m_midlet.getMainWindow();
        Vector playlist = main_win.getPlaylist();
        File file = new File();
        int descr = -1;
        try
        {
            // Probes name.plt, then name_0.plt, name_1.plt and so on until one does not exist; num
            // stays -1 when the first name is free, so no suffix is added.
            descr = File.exists(path + main_win.saved_pl + ".plt");
            while(descr > 0)
            {
                descr = File.exists(path + main_win.saved_pl + "_" + ++num + ".plt");
            }
            String plt_name = path + main_win.saved_pl + (num > -1? "_" + num:"") + ".plt";
            descr = file.open(plt_name);
            Enumeration enumer = playlist.elements();
            while(enumer.hasMoreElements())
            {
                PlaylistItem item = (PlaylistItem)enumer.nextElement();
                // Each record is a 2-byte big-endian length followed by the UTF-8 bytes of the
                // full path, the format parsePlt reads back.
                byte[] to_write = (item.PATH + item.FILE).getBytes("utf-8");
                // The char cast keeps only the low 16 bits of the byte length.
                char name_len = (char)to_write.length;
                byte[] length_to_write = {(byte)((name_len >> 8) & 0xFF),
                                          (byte)(name_len & 0xFF)     };
                file.write(descr, length_to_write, 0, length_to_write.length);
                file.write(descr, to_write, 0, to_write.length);
            }
            file.close(descr);
            // The newly written playlist becomes the one recorded in MpS.cfg.
            createCfg(plt_name);
        }
        catch(Exception e){}
    }
    //Is used to select the item in FILEMANAGER
    void select(String a_selection)
    {
        Vector to_play = new Vector();
        // Mode 3 has no case, so to_play stays empty and play returns at once.
        switch(regim)
        {
            case 0:
            case 1: // Play 
            {
                // .. plays everything under the current folder, subfolders included.
                if(a_selection.equals(".."))
                    readDirectory(path, to_play);
                else if(a_selection.endsWith("/"))
                    readDirectory(path + a_selection, to_play);
                else if(isMP3(a_selection))
                    to_play.addElement(new PlaylistItem(a_selection, path));
                else if(isPLT(a_selection))
                    to_play = parsePlt(path + a_selection);
                else
                    return;
                break;
            }
            case 2:
            {
                if(isPLT(a_selection))
                {
                    to_play = parsePlt(path + a_selection); 
                    // The cfg is written only when the playlist yielded at least one existing MP3.
                    if(to_play.size() > 0)
                        createCfg(path + a_selection);
                }
                else
                    return;
                break;
            }
        }
        play(to_play);
    }
    //Set the to_play Vector to play List
    private void play(Vector a_to_play)
    {
        // An empty vector leaves the browser open with its marks and does not touch the stack.
        if(a_to_play.size() == 0)
            return;
        m_selected_files.removeAllElements();
        MainWindow.path = path;
        // Pushed so the cursor returns to this entry the next time the browser is opened.
        stack.push(new Integer(index));
        Display.getDisplay(m_midlet).setCurrent(m_midlet.getMainWindow());
    	// Modes 0 and 2 replace the playlist and mode 1 appends to it.
    	if(regim == 0 || regim == 2) 
    		m_midlet.getMainWindow().setPlayList(a_to_play);
    	else if(regim == 1)
    		m_midlet.getMainWindow().addToPlayList(a_to_play);
    }
    //PlayList parser
    public static Vector parsePlt(String a_file)
    {
        Vector to_play = new Vector();
        int descr = -1;
        File file = null;
        try
        {
            file = new File();
            descr = file.open(a_file);
            // Files shorter than one length field yield an empty list; the finally block still
            // closes the descriptor.
            if(file.length(descr) < 2)
                return to_play;
            int seek_pos = 0;
            byte[] length = new byte[2];
            while(seek_pos < file.length(descr))
            {
                int num_simbol = 0;
                // Get name length
                file.read(descr, length, 0, length.length);
                seek_pos += 2;
                // Example: bytes 00 0A give a 10-byte name such as 0:/a/b.mp3; seek_pos then moves
                // 2 + 10 bytes on.
                num_simbol = ((length[0] & 0xFF) << 8) | (length[1] & 0xFF);
                // Update pos
                seek_pos += num_simbol;
                // Check that file integrity is not corrupted
                if(seek_pos > file.length(descr))
                    throw new Exception();
                // Get name
                byte[] byte_item = new byte[num_simbol];
                file.read(descr, byte_item, 0, byte_item.length);
                String item = new String(byte_item, "utf-8");
                // Add only existing mp3 files
                if(isMP3(item) && File.exists(item) > 0)
                {
                    // Splits at the last slash, e.g. 0:/a/b.mp3 gives path 0:/a/ and file b.mp3.
                    String item_path = item.substring(0, item.lastIndexOf('/') + 1);
                    String item_file = item.substring(item.lastIndexOf('/') + 1);
                    to_play.addElement(new PlaylistItem(item_file, item_path));
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, including a record running past the end of the file, empties the
            // result, so callers get all valid entries or none.
            to_play.removeAllElements();
            e.printStackTrace();
        }
        finally
        {
            // Closes only when open returned a positive descriptor.
            if(descr > 0 && file != null)
                file.close(descr);
        }
        return to_play;
    }
    // Creating of configuration file MpS.cfg
    // that holds the path of the chosen playlist
    static void  createCfg(String a_file)
    {
    	File cfg = null;
    	int cfg_descr = -1;
    	try
    	{
    		// The old file is deleted first, so the cfg holds only the latest path, written as raw
    		// UTF-8 bytes with no length prefix.
    		if(File.exists("MpS.cfg") > 0)
    			File.delete("MpS.cfg");
    		cfg = new File();
    		cfg_descr = cfg.open("MpS.cfg");
            byte[] to_write = a_file.getBytes("utf-8");
            cfg.write(cfg_descr, to_write, 0, to_write.length);
    	}
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
    	}
    	finally
    	{
            // Runs in finally so the cfg descriptor is closed after a failed encode as well.
            cfg.close(cfg_descr);    		
    	}
    }
    
}
