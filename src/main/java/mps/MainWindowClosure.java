package mps;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class MainWindowClosure extends TimerTask 
{
    final MainWindow owner;
    
    MainWindowClosure(MainWindow window)
    {
        owner = window;
    }

    public void run()
    {
        owner.resume_timer.cancel();
        ((Canvas)owner).repaint();
        owner.Play(owner.idx, owner.m_midlet.time_from_begining);
    }

}
