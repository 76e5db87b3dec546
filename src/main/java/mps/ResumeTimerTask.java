/*
 * Runs from the owner's resume timer: cancels that timer, repaints the owner, then calls Play with
 * idx and time_from_begining.
 */
package mps;

import java.util.TimerTask;

final class ResumeTimerTask extends TimerTask 
{
    final MainWindow owner;
    
    ResumeTimerTask(MainWindow window)
    {
        owner = window;
    }

    public void run()
    {
        owner.resume_timer.cancel();
        owner.repaint();
        owner.Play(owner.idx, owner.m_midlet.time_from_begining);
    }

}
