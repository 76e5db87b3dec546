/*
 * A MIDlet that shows a full-screen MainWindow and, on its first start, restores the playlist
 * whose path is saved in MpS.cfg. When paused, it stops playback, cancels any pending resume
 * timers, and asks to be resumed. On the next start it clears the window's incoming-call flag and,
 * two seconds later, restarts the current track at time_from_begining.
 */
package mps;

import com.siemens.mp.io.File;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MmpsPlayer extends MIDlet    
{
  MainWindow main_win;

  /**
   * Passed to Play as the start position when resuming after a pause.
   */
  int time_from_begining = 0;

  boolean paused = false;
  boolean after_paused = false;

  private TimerTask wait_to_resume;

  Timer wait;

  public MmpsPlayer()
  {
    main_win = new MainWindow(this);
    main_win.setFullScreenMode(true);
  }

  // Loads the last playlist path from MpS.cfg and restores that playlist
  void getCfg()
  {

    File cfg = null;
    int cfg_descr = -1;
    try
    {
      cfg = new File();
      cfg_descr = cfg.open("MpS.cfg");
      int length = cfg.length(cfg_descr);

      // A file shorter than two bytes is treated as holding no stored path.
      if (length >= 2)
      {
        byte[] byte_item = new byte[length];
        cfg.read(cfg_descr,byte_item,0,byte_item.length);
        String plt = new String(byte_item,"utf-8");

        // The stored path is used only if File.exists reports a positive result, and an empty
        // parsed playlist leaves the window's playlist unchanged.
        if (File.exists(plt)>0)
        {
          Vector to_play = FileManager.parsePlt(plt);

          if (to_play.size()>0)
            main_win.setPlayList(to_play);
        }
      }
    }
    catch(Exception ex1)
    {
      ex1.printStackTrace();
    }
    finally
    {
      if (cfg!=null)
        cfg.close(cfg_descr);
    }
  }

  protected void startApp() throws MIDletStateChangeException 
  {
    // Only pauseApp sets paused, so the first start loads the config and later starts resume
    // playback instead.
    if (paused==true)
    {
      main_win.incoming_call = false;
      after_paused = true;
    }
    else
      getCfg();

    Display.getDisplay(this).setCurrent(main_win);

    if (paused==true)
    {
      // Resume playback at the saved position after a short delay
      wait = new Timer();
      wait_to_resume = new TimerTask()
      {
          public void run()
          {
            // The timer runs once: it cancels and clears itself so pauseApp finds no pending
            // resume.
            wait.cancel();
            wait = null;
            main_win.Play(main_win.idx,time_from_begining);
          }
      };    
      // Playback restarts 2000 ms after the window is shown.
      wait.schedule(wait_to_resume, 2000);
    }
  }

  protected void pauseApp() 
  {
    paused = true;
    // Cancelling both pending resumes keeps Play from firing while the MIDlet is paused.
    if (wait!=null)
    {
      wait.cancel();
      wait = null;
    }
    if (main_win.resume_timer!=null)
    {
      main_win.resume_timer.cancel();
      main_win.resume_timer = null;
    }
    main_win.endPlay();
    notifyPaused();
    // This asks the platform to make the MIDlet active again, which may call startApp with paused
    // set.
    resumeRequest();
  }

  protected void destroyApp(boolean arg0) throws MIDletStateChangeException 
  {
    notifyDestroyed();
  }

  public MainWindow getMainWindow()
  {
    return main_win;
  }

  public void exit()
  {
    try
    {
      destroyApp(true);
    }
    catch(MIDletStateChangeException ex1)
    {
      ex1.printStackTrace();
    }
  }

}
