/*
 * Drives a music player screen: it draws the current track's tags, volume, lock state and a
 * countdown progress bar, and turns key presses into track changes, pause, mute, volume, lock,
 * shuffle and rewinding. Playlists arrive through setPlayList or addToPlayList, which start an
 * OperateMP3 thread that parses each item and appends it to to_play while playback may already be
 * running. Play is the single entry point for starting a track; endPlay, the key handlers, the
 * end-of-media listener and catchException all finish by calling it with a new index. A
 * java.util.Timer drives either the one-second PlayTimerTask or a 25 ms rewind task, and each
 * cancel is followed by a fresh Timer because a cancelled Timer cannot be reused. Seeking works by
 * briefly overwriting the first ten bytes of the file with a crafted header, creating the player,
 * then restoring the saved bytes.
 */
package mps;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import mp3.MP3;

/**
 * Canvas that is also the command listener for its option, playlist and save screens and the
 * listener for its own Player's events.
 */
public class MainWindow extends Canvas implements CommandListener,
		PlayerListener {
	
	final int CANCEL = -12;
	final int CALL = -11;
	final int LEFT_SOFT = -1;
	
	/**
	 * Length of the current track in seconds, set from item.TIME each time a PlayTimerTask is
	 * built or a rewind task crosses into another track.
	 */
	private int play_time = 0;
	/**
	 * Elapsed seconds; PlayTimerTask adds one per second and the rewind tasks move it one step
	 * every 25 ms, and Play may set it to -1 so the first tick lands on 0.
	 */
	private int cur_time = 0;
	private Player m_player;
	/**
	 * Recomputed on every paint and read by the timer tasks to repaint just the bar, so those
	 * partial repaints assume paint has run at least once.
	 */
	private int x, y, h, w;// progress bar properties
	private Command play;
	private Command remove;
	private Command back;
	private Command save;
	MmpsPlayer m_midlet;
	/**
	 * Parsed PlaylistItem objects in play order; filled by OperateMP3 from its own thread and
	 * emptied by setPlayList and remove.
	 */
	Vector to_play;
	/**
	 * Index into to_play of the current track; Play wraps -1 to the last index and any value at or
	 * past the size to 0.
	 */
	public int idx = 0;
	final String PROTOCOL = "file:///";
	Timer timer;
	Timer resume_timer;
	TimerTask wait_to_resume;
	/**
	 * Set by hideNotify when playback is stopped because the screen was hidden, and cleared by
	 * Play; showNotify only schedules a resume while it is true.
	 */
	boolean incoming_call = false;
	/**
	 * Nonzero only while the options menu or playlist was opened by a key, so hideNotify can tell
	 * that the hide was requested and must not stop playback.
	 */
	int pressed_key = 0;
	PlaylistItem item;
	VolumeControl con;
	int m_volume = 50;
	Font m_font_id3;
	private List pl;
	private int pl_size;
	/**
	 * Tells showPlaylist to rebuild its List from to_play instead of reusing the old one.
	 */
	private boolean pl_changed = false;
	/**
	 * Key lock: while true keyPressed accepts only the codes -39, -20 and -21, and the -4 menu key
	 * is ignored.
	 */
	private boolean blocked = false;
	private boolean shuffle = false;
	private boolean muted = false;
	/**
	 * Reset to 0 whenever a player starts, so only consecutive failures count toward skipping the
	 * whole list.
	 */
	private int failed = 0;// tracks that failed in a row
	static {
		// Images load in this order; an IOException stops the sequence, so that image and every
		// later one stay null.
		try {
			folder_img = Image.createImage("/mps/folder.png");
			mp3_img = Image.createImage("/mps/mp3.png");
			plt_img = Image.createImage("/mps/plt.png");
			sel_img = Image.createImage("/mps/sel.png");
			mmc_img = Image.createImage("/mps/mmc.png");
			stuff_img = Image.createImage("/mps/stuff.png");
			skin = Image.createImage("/mps/skin.png");
			lock = Image.createImage("/mps/lock.png");
			mute = Image.createImage("/mps/mute.png");
		} catch (IOException e) {
			e.printStackTrace();
		}// catch
	}// static initializer

	static Image skin;
	static Image lock;
	static Image mute;
	static Image mp3_img;
	static Image plt_img;
	static Image folder_img;
	static Image sel_img;
	static Image mmc_img;
	static Image stuff_img;

	public static String path = "";

	public List options;
	TextBox save_box;
	String saved_pl;
	/**
	 * Shuffle history of to_play indices; Play pushes each shuffled track it starts, so the top is
	 * normally the track now playing.
	 */
	Stack played;
	/**
	 * Makes a long press on the pound key toggle the lock once per hold; keyReleased sets it back
	 * to true.
	 */
	boolean m_block_released = true;
	/**
	 * Ensures a held 1 or 3 key starts only one rewind timer, and lets keyReleased know a rewind
	 * is in progress.
	 */
	boolean m_backforw_repeated = false;
	
	private String new_pl = "New playlist...";
	private String add_to_pl = "Add to playlist...";
	private String load_pl = "Load playlist...";
	private String save_pl = "Save playlist...";
	private String play_list = "Playlist";
	private String exit = "Exit";

	/**
	 * Set to the save box while it is shown and back to this canvas by the back command.
	 */
	Displayable prev_window = this;
	MainWindow(MmpsPlayer midlet) {
		m_midlet = midlet;
		to_play = new Vector();
		played = new Stack();
		createCommand();
		m_font_id3 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Starts with only the new, load and exit entries; setPlayList and addToPlayList insert
		// the others once a list exists.
		options = new List("           Options", Choice.IMPLICIT,
				new String[] { new_pl, load_pl, exit }, null);
 
		options.addCommand(back);
		options.setSelectCommand(List.SELECT_COMMAND);
		options.setCommandListener(this);

	}

	private void createCommand() {
		play = new Command("Play", Command.ITEM, 2);
		remove = new Command("Remove", Command.ITEM, 1);
		back = new Command("", Command.BACK, 1);
		save = new Command("Save", Command.ITEM, 2);
	}

	/**
	 * Handles single key presses; every branch that changes track first calls endPlay and then
	 * lets Play choose the index, wrapping out-of-range values.
	 */
	protected void keyPressed(int a_code) {
		// The -4 key opens the options menu before the player check, so the menu is reachable even
		// when nothing has been played; pressed_key marks the hide as intentional for hideNotify.
		if (a_code == -4 && !blocked) {
			pressed_key = a_code;
			Display.getDisplay(m_midlet).setCurrent(options);
			return;
		}//if 

		// With no player, or a closed one, no other key does anything.
		if (m_player == null || m_player.getState() == Player.CLOSED) {
			return;
		}//if 

		// While locked, only the codes -39, -20 and -21 get past this point.
		if (blocked && a_code != -39 && a_code != -20
				&& a_code != -21) {
			return;
		}//if

		switch (a_code) {

		case -62:
		case -39:
		case Canvas.KEY_NUM6:
			endPlay();
			repaint();
			if (to_play.size() == 0) {
				idx = 0;
			}
			else if (shuffle) {
				idx = randomSearch();
			}

			else {
				idx++;
			}// else 

			Play(idx, 0);
			break;

		case -61:
		case Canvas.KEY_NUM4:
			endPlay();
			repaint();
			if (to_play.size() == 0) {
				idx = 0;
			}
			else if (shuffle) {

				// The top of played is the current track, so one pop discards it and the second
				// pop yields the previous one, which Play will push back; with no history a random
				// unplayed track is chosen instead.
				if (played.size() > 0) {
					played.pop();
					if (played.size() > 0) {
						idx = ((Integer) played.pop()).intValue();
					}
					else {
						idx = randomSearch();
					}

				}
				else {
					idx = randomSearch();
				}

			}
			else {
				idx--;
			}// else 
			Play(idx, 0);
			break;

		// Pause toggle: a stopped player returns to PREFETCHED, so the second branch resumes it
		// with a new Timer and a PlayTimerTask that ticks at once, keeping cur_time where it
		// stopped.
		case Canvas.KEY_NUM5:
		case -26:
			if (m_player.getState() == Player.STARTED) {
				try {
					m_player.stop();
					timer.cancel();
				} catch (MediaException e) {
					catchException(e);
				}// catch
			}// if
			else if (m_player.getState() == Player.PREFETCHED) {
				try {
					timer = new Timer();
					m_player.start();
					timer.scheduleAtFixedRate(new PlayTimerTask(
							this, item.TIME), 0, 1000);
				} catch (MediaException e) {
					catchException(e);

				}// catch
			}// else if
			break;
		
		// Only the top-right 50 by 30 pixel area is repainted, where the volume bars and mute icon
		// are drawn.
		case Canvas.KEY_STAR:
			if (con.isMuted()) {
				muted = false;
				con.setMute(false);
			} else {
				muted = true;
				con.setMute(true);
			}// if 

			repaint(getWidth() - 50, 0, 50, 30);

			break;
		// Turning shuffle on pushes the current index so that going back after the first random
		// jump returns to it; turning it off discards the history.
		case Canvas.KEY_NUM7:
			if (shuffle) {
				played.removeAllElements();
				shuffle = false;
			}
			else {
				played.push(new Integer(idx));
				shuffle = true;
			}// else 

			repaint();
			break;

		case -60:
		case -21:
		case Canvas.KEY_NUM8:
			muted = false;
			con.setMute(false);
			// Volume moves in steps of 25 clamped to 0..100, giving five levels; for example 50
			// becomes 25, then 0, and stays 0, and any change also unmutes.
			m_volume -= 25;
			if (m_volume < 0)
				m_volume = 0;

			con.setLevel(m_volume);
			repaint(getWidth() - 50, 0, 50, 30);
			break;

		case -59:
		case -20:
		case Canvas.KEY_NUM2:
			muted = false;
			con.setMute(false);
			m_volume += 25;
			if (m_volume > 100)
				m_volume = 100;
			
			con.setLevel(m_volume);
			repaint(getWidth() - 50, 0, 50, 30);
			break;

		// Like the menu key, records the press so hideNotify treats the switch to the playlist
		// screen as intentional.
		case Canvas.KEY_NUM0:
			pressed_key = a_code;
			showPlaylist();
			break;

		}// switch 

	}

	/**
	 * Long presses: pound toggles the lock, and 1 or 3 start a visual rewind that stops the player
	 * and only moves cur_time until the key is released.
	 */
	protected void keyRepeated(int a_code) {
		if (m_player == null || m_player.getState() == Player.CLOSED) {
			return;
		}

		switch (a_code) {
		case Canvas.KEY_POUND:
			// Repeated events keep arriving while the key is held; this guard lets the toggle
			// happen once per hold.
			if (!m_block_released) {
				return;
			}

			if (blocked) {
				blocked = false;
				repaint(getWidth() - 46, getHeight() - 45, 46, 45);
			} else {
				blocked = true;
				repaint(getWidth() - 46, getHeight() - 45, 46, 45);
			}// if

			m_block_released = false;
			break;
			
		// The player is closed and the play timer replaced by one running a rewind task every 25
		// ms, so a second's step takes 25 ms and a 240-second track scrolls through in six
		// seconds.
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM3:
			if (!m_backforw_repeated) {
				if (blocked)
					return;

				endPlay();
				timer.cancel();
				timer = new Timer();
				TimerTask cur_tt = null;

				if (a_code == Canvas.KEY_NUM3) {
					cur_tt = new RewindForwardTimerTask(this);
				}
				else {
					cur_tt = new RewindBackTimerTask(this);
				}// else 

				timer.scheduleAtFixedRate(cur_tt, 0, 25);

				m_backforw_repeated = true;

			} else {
				return;
			}// else

			break;

		}// switch

	}

	/**
	 * Releasing 1 or 3 after a rewind stops the rewind timer and restarts playback of the chosen
	 * track at the reached second through Play's seek path.
	 */
	protected void keyReleased(int a_code) {
		switch (a_code) {
		case Canvas.KEY_POUND:
			if (!m_block_released) {
				m_block_released = true;
			}

			break;
			
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM3:
			if (!m_backforw_repeated) {
				return;
			}// if

			// Play treats any position of 6 seconds or less as 0, so short rewinds start the track
			// from its beginning.
			timer.cancel();
			m_backforw_repeated = false;
			Play(idx, cur_time);
			break;

		}

	}

	/**
	 * Redraws the whole screen from the current item, volume, flags and time values; the bar and
	 * countdown are also what the timer tasks repaint every tick.
	 */
	protected void paint(Graphics gc) {
		x = 10;
		h = 15;
		// The bar sits 46 pixels above the bottom edge with a 10-pixel margin each side; on a
		// 132-pixel-wide screen w is 112.
		y = getHeight() - (3 * h + 1);
		w = (getWidth() - 2 * x);

		gc.drawImage(skin, 0, 0, Graphics.TOP | Graphics.LEFT);
		gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		gc.setColor(0xaf, 0x03, 0x14);
		
		gc.drawString("", getWidth()/2, 5, Graphics.TOP
				| Graphics.HCENTER);
		gc.drawString("", 
		getWidth()/2, 15, Graphics.TOP | Graphics.HCENTER);

		if (item != null) {
			gc.setFont(m_font_id3);
			gc.setColor(0, 0x40, 0x80);
			String to_draw = "";
			// Falls back to the file name without its last four characters when the tags are all
			// null or all empty; tag text is passed through convertISOToUnicode before drawing.
			if ((item.SONG == null && item.ARTIST == null && item.ALBUM == null)
					|| ("".equals(item.SONG) && "".equals(item.ARTIST)
							&& "".equals(item.ALBUM))) {
				to_draw = item.FILE.substring(0, item.FILE.length() - 4);
				to_draw = convertISOToUnicode(to_draw);
				// Text wider than the screen is drawn from the left edge instead of centred, so
				// its start stays visible.
				if (gc.getFont().stringWidth(to_draw) > getWidth())
					gc.drawString(to_draw, 0, 40, Graphics.TOP
							| Graphics.LEFT);
				else
					gc.drawString(to_draw, getWidth() / 2, 40, Graphics.TOP
							| Graphics.HCENTER);

			}// if
			else {

				to_draw = (item.SONG != null) ? convertISOToUnicode(item.SONG)
						: "";
				if (gc.getFont().stringWidth(to_draw) > getWidth())
					gc.drawString(to_draw, 0, 40, Graphics.TOP
							| Graphics.LEFT);
				else
					gc.drawString(to_draw, getWidth() / 2, 40, Graphics.TOP
							| Graphics.HCENTER);

				to_draw = (item.ARTIST != null) ? convertISOToUnicode(item.ARTIST)
						: "";
				if (gc.getFont().stringWidth(to_draw) > getWidth())
					gc.drawString(to_draw, 0, 60, Graphics.TOP
							| Graphics.LEFT);
				else
					gc.drawString(to_draw, getWidth() / 2, 60, Graphics.TOP
							| Graphics.HCENTER);

				to_draw = (item.ALBUM != null) ? convertISOToUnicode(item.ALBUM)
						: "";
				if (gc.getFont().stringWidth(to_draw) > getWidth())
					gc.drawString(to_draw, 0, 80, Graphics.TOP
							| Graphics.LEFT);
				else
					gc.drawString(to_draw, getWidth() / 2, 80, Graphics.TOP
							| Graphics.HCENTER);

			}// else 

			if (item.MODE != null) {
				gc.setFont(m_font_id3);
				gc.setColor(0x40, 0x00, 0x43);
				gc.drawString((item.MODE), getWidth() / 2, 150, Graphics.TOP
						| Graphics.HCENTER);
			}// if

			// Bitrate is drawn at the left end above the bar, and sample rate divided by 1000 at
			// the right end, only when both are known.
			if (!(item.BITRATE == 0 || item.SAMPLERATE == 0)) {
				gc.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
				gc.setColor(0x40, 0x00, 0x43);
				gc.drawString((item.BITRATE + ""), x, y - 15, Graphics.TOP
						| Graphics.LEFT);
				gc.drawString((item.SAMPLERATE / 1000 + ""), x + w, y - 15,
						Graphics.TOP | Graphics.RIGHT);

			}// if

			// One bar per 25 volume units, up to four, each bar higher, further left and 7 pixels
			// wider than the last: bar 0 is 10 wide at y 25, bar 3 is 31 wide at y 4.
			if (m_volume > 0) {
				gc.setColor(0x40, 0x00, 0x43);
				for (int i = 0; i < m_volume / 25; i++) {
					gc.fillRect(getWidth() - 36 + ((3 - i) * 7), 30 - (5 * (i + 1))
							- (2 * i), 10 + (7 * i), 5);
				}// for
 
			}// if

			if (muted || m_volume == 0) {
				gc.drawImage(mute, getWidth() - 45, 10, Graphics.TOP
						| Graphics.LEFT);
			}// if

			if (shuffle) {
				gc.setFont(m_font_id3);
				gc.setColor(0, 0xaa, 0);
				gc.drawString("", x, 150, Graphics.TOP | Graphics.LEFT);
			}// if 

			if (blocked) {
				gc.drawImage(lock, x + w, 150, Graphics.TOP | Graphics.RIGHT);
			}// if 

			// Shows the one-based position of the current item and the list size; OperateMP3
			// repaints this band when loading ends.
			if (!to_play.isEmpty()) {
				int num = to_play.indexOf(item);
				int size = to_play.size();
				gc.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
				gc.setColor(0, 0x40, 0x80);
				gc.drawString(((num + 1) + "/" + size), getWidth() / 2, 100,
						Graphics.TOP | Graphics.HCENTER);
			}// if
		}// if
		else {

			gc.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			gc.setColor(0xaf, 0x03, 0x14);
			gc.drawString("You should create", getWidth() / 2, 40, Graphics.TOP
					| Graphics.HCENTER);
			gc.drawString("new playlist!", getWidth() / 2, 70, Graphics.TOP
					| Graphics.HCENTER);
		}// else 

		if (!blocked) {
			gc.setColor(0x00, 0x00, 0x00);
			gc.fillTriangle(getWidth() - 16, getHeight() - 10, getWidth() - 6,
					getHeight() - 10, getWidth() - 11, getHeight() - 5);
		}// if

		gc.setFont(
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_SMALL));
		gc.setColor(211, 183, 154);
		gc.fillRect(x, y, w, h);
		gc.setColor(0, 0, 0);
		gc.drawLine(x, y, x, y + h);// left
		gc.drawLine(x, y, x + w, y);// up
		gc.setColor(255, 255, 255);
		gc.drawLine(x, y + h, x + w, y + h);// bottom
		gc.drawLine(x + w, y, x + w, y + h);// right
		// The fill is proportional to elapsed time: with w 112, cur_time 60 and play_time 240 it
		// is 111*60/240 = 27 pixels; a zero length draws no fill.
		if (play_time != 0) {
			gc.setColor(0xff, 0x80, 0x40);
			gc.fillRect(x + 1, y + 1, ((w - 1) * cur_time) / play_time, h - 1);
		}

		gc.setColor(0, 0, 0);

		// Remaining time as minutes and zero-padded seconds, e.g. 185 seconds left gives -3:05;
		// negative seconds, once cur_time passes play_time, are shown as 0.
		int sec = (play_time - cur_time) % 60;
		if (sec < 0) {
			sec = 0;
		}
		gc.drawString("-" + ((play_time - cur_time) / 60) + ":"
				+ ((sec > 9) ? "" : "0") + sec, x + w / 2, y + 3, Graphics.TOP
				| Graphics.HCENTER);

	}// paint

	/**
	 * Dispatches commands from the options menu, the playlist, and the save box; the menu entries
	 * are told apart by comparing their label strings.
	 */
	public void commandAction(Command a_com, Displayable a_cur_window) {

		// The FileManager is built with a mode number that depends on the entry: 0 for a new list,
		// 1 to add, 2 to load, 3 later for saving.
		if (a_com == List.SELECT_COMMAND && a_cur_window.equals(options)) {
			int op_idx = options.getSelectedIndex();
			if (options.getString(op_idx).equals(new_pl)) {
				new FileManager(m_midlet, 0);
			}// if 
			else if (options.getString(op_idx).equals(add_to_pl)) {
				new FileManager(m_midlet, 1);
			}// else if 

			else if (options.getString(op_idx).equals(play_list)) {
				showPlaylist();
			}// else

			else if (options.getString(op_idx).equals(save_pl)) {
				savePlaylist();
			}// else if

			else if (options.getString(op_idx).equals(exit)) {
				m_midlet.exit();
			}// else if

			else if (options.getString(op_idx).equals(load_pl)) {
				new FileManager(m_midlet, 2);
			}// else if 

		}// if

		else if (a_com == List.SELECT_COMMAND && a_cur_window.equals(pl)) {

			endPlay();
			repaint();
			Display.getDisplay(m_midlet).setCurrent(this);
			Play(pl.getSelectedIndex(), 0);

		}// else if

		else if (a_com == remove) {
			// Removing shifts the indices of later items, so the shuffle history is cleared rather
			// than left pointing at wrong tracks.
			int i = pl.getSelectedIndex();
			to_play.removeElement(to_play.elementAt(i));
			pl.delete(i);
			played.removeAllElements();
			if (to_play.size() == 0) {
				// Deleting index 2 three times removes the three entries setPlayList inserted at
				// 2, 3 and 4, since each deletion shifts the next one down.
				options.delete(2);
				options.delete(2);
				options.delete(2);
				Display.getDisplay(m_midlet).setCurrent(this);
			}

		}// else if

		else if (a_com == play) {
			endPlay();
			repaint();
			Display.getDisplay(m_midlet).setCurrent(this);
			Play(pl.getSelectedIndex(), 0);
		}// else if 

		else if (a_com == save) {
			// Only a name that is not blank after trimming is kept in saved_pl and leads to the
			// save FileManager.
			saved_pl = save_box.getString();
			if (!saved_pl.trim().equals("")) {
				new FileManager(m_midlet, 3);
			}
		}// else if

		else if (a_com == back) {
			prev_window = this;
			Display.getDisplay(m_midlet).setCurrent(this);
		}// else if 

	}

	/**
	 * Shows a 20-character text box prefilled with a default name; its save and back commands are
	 * handled in commandAction.
	 */
	void savePlaylist() {
		save_box = new TextBox(" Playlist' name", "playlist", 20, 0);
		prev_window = save_box;
		save_box.addCommand(save);
		save_box.addCommand(back);
		save_box.setCommandListener(this);
		Display.getDisplay(m_midlet).setCurrent(save_box);
	}// savePlaylist

	/**
	 * Replaces the whole playlist: clears the list and shuffle history, starts parsing in a
	 * background thread, stops the current track, and starts playing the first entry.
	 */
	void setPlayList(Vector a_to_play) {
		if (to_play.size() == 0) {

			// Only on the first list are the add, save and playlist entries inserted, between load
			// and exit.
			options.insert(2, add_to_pl, null);
			options.insert(3, save_pl, null);
			options.insert(4, play_list, null);

		}// if 
		pl_changed = true;
		to_play.removeAllElements();
		played.removeAllElements();
		// The loader appends to to_play as it parses; the loop below spins until the first item
		// has DID 1 or the thread has finished, so Play(0, 0) has something to start.
		Thread loader = new OperateMP3(this, a_to_play);
		loader.start();
		endPlay();
		repaint();

		// wait until the loader thread has parsed the first item or has ended
		while ((to_play.size() == 0
				|| ((PlaylistItem) to_play.elementAt(0)).DID != 1)
				&& loader.isAlive()) {
		}// while 

		// If the loader added nothing, Play sees an empty list, clears item and the times, and
		// repaints the empty-screen message.
		idx = 0;
		Play(0, 0);
	}// setPlayList 

	/**
	 * Appends more tracks without interrupting playback; the loader adds them to the end of
	 * to_play.
	 */
	void addToPlayList(Vector a_to_play) {
		if (to_play.size() == 0) {
			options.insert(1, add_to_pl, null);
			options.insert(2, play_list, null);
		}// if 

		pl_changed = true;
		new OperateMP3(this, a_to_play).start();

	}// addToPlayList 

	/**
	 * Starts track a_idx, optionally a_time_from_begining seconds in; it is synchronized with
	 * endPlay, and on failure it ends by calling itself or catchException, so the whole retry
	 * chain runs on the calling thread.
	 */
	synchronized void Play(int a_idx, int a_time_from_begining) {

		boolean catch_exept = false;
		incoming_call = false;
		m_midlet.paused = false;
		resume_timer = null;
		m_midlet.after_paused = false;

		if (to_play.size() == 0) {
			item = null;
			cur_time = 0;
			play_time = 0;
			repaint();
			return;
		}// if 

		// Index wrapping: -1 from a previous-track step goes to the last item, and anything at or
		// past the end goes back to 0.
		if (a_idx == -1) {
			idx = to_play.size() - 1;
		} else if (a_idx >= to_play.size()) {
			idx = 0;
		}// if 
		else {
			idx = a_idx;
		}// else 
		item = (PlaylistItem) to_play.elementAt(idx);

		// Items not yet parsed (DID 0) are parsed here; an exception is only printed and playback
		// still proceeds with what the item holds.
		try {
			if (item.DID == 0) {
				MP3.getMP3Poperties(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();

		// Positions of 6 seconds or less start from the beginning; for example 6 becomes 0, then
		// cur_time is set to -1 so the first tick one second later shows 0.
		if (a_time_from_begining - 1 <= 5) {
			a_time_from_begining = 0;
		}

		cur_time = a_time_from_begining - 1;
		byte[] bytes_old = new byte[10];
		byte[] bytes_new = new byte[10];
		int f_descr = -1;
		File f = null;
		if (a_time_from_begining > 0) {
			// fake ID3v2 header whose tag size makes the player skip to the seek position
			int size_to_seek = (int)(cur_time * item.BITRATE / 0.008 + item.TAG);
			bytes_new[0] = 0x49;
			bytes_new[1] = 0x44;
			bytes_new[2] = 0x33;
			bytes_new[3] = 0x03;
			bytes_new[4] = 0;
			bytes_new[5] = 0;
			bytes_new[6] = (byte)((size_to_seek >> 21) & 0x7f);
			bytes_new[7] = (byte)((size_to_seek >> 14) & 0x7f);
			bytes_new[8] = (byte)((size_to_seek >>  7) & 0x7f);
			bytes_new[9] = (byte)((size_to_seek) & 0x7f);
			f = new File();
			// Only a positive descriptor from File.open enables the header overwrite and restore;
			// otherwise the track simply starts from the beginning.
			f_descr = f.open(item.PATH + item.FILE);
			if (f_descr > 0) {
				f.seek(f_descr, 0);
				f.read(f_descr, bytes_old, 0, bytes_old.length);
			}
		}// if 
		try {
			timer = new Timer();
			// The crafted header is written just before the player is created so the player reads
			// it; the finally block puts the saved bytes back whether creation succeeds or fails.
			if (f_descr > 0 && a_time_from_begining > 0) {
				f.seek(f_descr, 0);
				f.write(f_descr, bytes_new, 0, bytes_new.length);
			}
			m_player = Manager.createPlayer(PROTOCOL + item.PATH + item.FILE);
			m_player.realize();
			m_player.prefetch();

			// Volume level and mute state are carried over to each new player; if the player has
			// no volume control they are not applied.
			con = (VolumeControl) m_player.getControl("VolumeControl");
			if (con != null) {
				con.setLevel(m_volume);

				if (muted) {
					con.setMute(true);
				}// if 
			}

			m_player.start();
			failed = 0;

			// The first tick comes after one second; the task's constructor also sets play_time to
			// the item's length.
			timer.scheduleAtFixedRate(new PlayTimerTask(this, item.TIME), 1000,
					1000);
			m_player.addPlayerListener(this);
			item.PLAYED = true;

			// Every shuffled start is recorded, which is what lets the previous-track key and the
			// back rewind walk the history.
			if (shuffle) {
				int i = to_play.indexOf(item);
				if (i != -1) {
					played.push(new Integer(i));
				}

			}

			// When the playlist screen exists its selection follows the playing track; if it is
			// visible the old selection is cleared first.
			if (pl != null) {
				if (pl.isShown())
					pl.setSelectedIndex(pl.getSelectedIndex(), false);

				pl.setSelectedIndex(idx, true);
			}// if
		} catch (IOException e) {
			catch_exept = true;
		} catch (MediaException e) {
			catchException(e);
		}// catch
		finally {
			// restore the original file header
			if (f_descr > 0 && a_time_from_begining > 0) {
				f.seek(f_descr, 0);
				f.write(f_descr, bytes_old, 0, bytes_old.length);
				f.close(f_descr);
			}
		}

		// An IOException during a seek retries the same track from 0; without a seek it moves on
		// through catchException.
		if (catch_exept) {
			endPlay();
			repaint();
			// a failed seek plays the track from its start, else the next one
			if (a_time_from_begining > 0) {
				Play(idx, 0);
			}
			else {
				catchException(null);
			}// else 
		}// if

	}// Play

	/**
	 * Skips to the next track after a failure and counts consecutive failures; with three tracks
	 * that all fail, the first two failures advance and the third stops playback and resets the
	 * count.
	 */
	private void catchException(Exception e) {
		endPlay();
		repaint();
		if (to_play.size() == 0) {
			idx = 0;
		}
		else if (++failed >= to_play.size()) {
			// every track has failed in turn: stop
			failed = 0;
			return;
		}// else if 
		else {
			idx++;
		}// else 
		Play(idx, 0);
	}// catchException

	/**
	 * Per-second clock for the current track; it repaints only the progress bar each tick.
	 */
	private static class PlayTimerTask extends TimerTask {

		final MainWindow mainWindow;

		/**
		 * Building the task also sets play_time, so creating one changes what paint shows as the
		 * track length.
		 */
		PlayTimerTask(MainWindow window, int a_time) {
			mainWindow = window;
			mainWindow.play_time = a_time;
		}// PlayTimerTask

		public void run() {

			// The comparison uses the value before the increment; once it reaches play_time the
			// timer is cancelled, and the next track is started by the end-of-media event, not by
			// this task.
			if ((mainWindow.cur_time++) >= mainWindow.play_time) {

				mainWindow.repaint(mainWindow.x, mainWindow.y, mainWindow.w, mainWindow.h);
				mainWindow.timer.cancel();

			}// if
			else {
				mainWindow.repaint(mainWindow.x, mainWindow.y, mainWindow.w, mainWindow.h);
			}// else 

		}// run 

	}// PlayTimerTask

	/**
	 * Moves the position back one second per run; passing below 0 switches to the previous track
	 * and continues from that track's end.
	 */
	private static class RewindBackTimerTask extends TimerTask {

		final MainWindow mainWindow;

		RewindBackTimerTask(MainWindow window) {
			mainWindow = window;
		}// RewindBackTimerTask 

		public void run() {

			// In shuffle mode the previous track comes from the played stack in the same way as
			// the previous-track key; otherwise the index wraps from 0 to the last item.
			if ((--mainWindow.cur_time) < 0) {

				if (mainWindow.to_play.size() == 0) {
					mainWindow.Play(0, 0);
				}// if 

				if (mainWindow.shuffle) {

					if (mainWindow.played.size() > 0) {
						mainWindow.played.pop();
						if (mainWindow.played.size() > 0) {
							mainWindow.idx = ((Integer) mainWindow.played.pop())
									.intValue();
						}// if 
						else {
							mainWindow.idx = mainWindow.randomSearch();
						}// else 

					}// if 
					else {
						mainWindow.idx = mainWindow.randomSearch();
					}// else 

				}// if 
				else {
					if ((--mainWindow.idx) < 0) {
						mainWindow.idx = mainWindow.to_play.size() - 1;
					}// if 
				}// else 
				// Only the displayed item, length and position change here; no player is created
				// until the key is released.
				mainWindow.item = (PlaylistItem) mainWindow.to_play
						.elementAt(mainWindow.idx);
				mainWindow.play_time = mainWindow.item.TIME;
				mainWindow.cur_time = mainWindow.item.TIME;
				mainWindow.repaint();

			}// if 
			else {
				mainWindow.repaint(mainWindow.x, mainWindow.y, mainWindow.w, mainWindow.h);
			}// else 

		}// run 
	}// RewindBackTimerTask

	/**
	 * Moves the position forward one second per run; passing the end switches to the next track,
	 * random in shuffle mode, and continues from 0.
	 */
	private static class RewindForwardTimerTask extends TimerTask {

		final MainWindow mainWindow;

		RewindForwardTimerTask(MainWindow window) {
			mainWindow = window;
		}

		public void run() {

			if ((++mainWindow.cur_time) > mainWindow.play_time) {

				if (mainWindow.to_play.size() == 0) {
					mainWindow.Play(0, 0);
				}// if 
				if (mainWindow.shuffle) {
					mainWindow.idx = mainWindow.randomSearch();
				}// if 
				else {
					if ((++mainWindow.idx) >= mainWindow.to_play.size()) {
						mainWindow.idx = 0;
					}// if 
				}// else  
				mainWindow.item = (PlaylistItem) mainWindow.to_play
						.elementAt(mainWindow.idx);
				mainWindow.play_time = mainWindow.item.TIME;
				mainWindow.cur_time = 0;
				mainWindow.repaint();

			}// if 
			else {
				mainWindow.repaint(mainWindow.x, mainWindow.y, mainWindow.w, mainWindow.h);
			}// else 

		}// run 

	}// RewindForwardTimerTask

	/**
	 * At end of media the next track is chosen: a random unplayed one in shuffle mode, otherwise
	 * the next index, which Play wraps to 0 after the last.
	 */
	public void playerUpdate(Player a_player, String a_msg, Object a_obj) {

		if (a_msg.equals(PlayerListener.END_OF_MEDIA)) {
			endPlay();
			repaint();
			if (to_play.size() == 0) {
				idx = 0;
			}
			else if (shuffle) {
				idx = randomSearch();
			}// else if 
			else {
				idx++;
			}// else 
			Play(idx, 0);
		}// if 

	}// playerUpdate by PlayerListener

	/**
	 * Maps single-byte Cyrillic codes held as chars to Unicode: 192..255 shift by 848 to
	 * 1040..1103, 168 becomes 1025 and 184 becomes 1105; all other characters are copied
	 * unchanged, and null returns null.
	 */
	public static String convertISOToUnicode(String a_iso_str) {

		if (a_iso_str == null) {
			return null;
		}
		char[] chars = (a_iso_str).toCharArray();
		char[] result = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] <= 255) {
				if (chars[i] == 168) {// 'Ё'
					result[i] = (char) (chars[i] + 857);
				} else if (chars[i] == 184) {// 'ё'
					result[i] = (char) (chars[i] + 921);
				} else if ((192 <= chars[i]) && (chars[i] <= 255)) {
					result[i] = (char) (chars[i] + 848);
				} else {
					result[i] = chars[i];
				}
			} else {
				result[i] = chars[i];
			}
		}
		return new String(result);

	}// convertISOToUnicode

	public int getCurrentTime() {
		return cur_time;
	}// getCurrentTime 

	/**
	 * Cancels the current timer and closes the player; after this the key handlers ignore most
	 * keys until Play creates a new player.
	 */
	public synchronized void endPlay() {

		if (timer != null) {
			timer.cancel();
		}// if

		if (m_player != null) {
			m_player.close();
		}// if

	}// endPlay

	/**
	 * Shows the playlist screen, building a new List only when items were added or replaced; an
	 * empty playlist shows nothing.
	 */
	private void showPlaylist() {
		if (to_play.size() == 0) {
			return;
		}// if 

		if (pl_changed) {
			pl_size = to_play.size();
			String[] play_list = new String[pl_size];
			Image[] pl_img = new Image[pl_size];
			Enumeration enumer = to_play.elements();
			int i = 0;
			while (enumer.hasMoreElements()) {
				play_list[i] = createListItem(((PlaylistItem) enumer
						.nextElement()));
				pl_img[i] = mp3_img;
				i++;
			}// while
			pl = new List("           Playlist", Choice.IMPLICIT, play_list,
					pl_img);
			pl.addCommand(remove);
			pl.addCommand(play);
			pl.addCommand(back);
			pl.setSelectCommand(List.SELECT_COMMAND);
			pl.setCommandListener(this);
			pl_changed = false;
		}//if

		// Selects the playing track when it is in the list, otherwise the first entry.
		if (to_play.contains(item)) {
			pl.setSelectedIndex(idx, true);
		}// if
		else {
			pl.setSelectedIndex(0, true);
		}// else 

		Display.getDisplay(m_midlet).setCurrent(pl);

	}// showPlaylist

	/**
	 * List labels are "SONG - ARTIST" when both tags are non-empty, otherwise the file name minus
	 * its last four characters, which is not passed through the character conversion.
	 */
	String createListItem(PlaylistItem a_pli) {
		String result = null;
		boolean show_name = false;

		if (a_pli.SONG == null || a_pli.ARTIST == null) {
			show_name = true;
		}// if 
		else if (a_pli.SONG.equals("") || a_pli.ARTIST.equals("")) {
			show_name = true;
		}// else if 
		else {
			result = convertISOToUnicode(((a_pli.SONG + " - " + a_pli.ARTIST)));
		}// else

		if (show_name) {
			result = a_pli.FILE.substring(0, a_pli.FILE.length() - 4);
		}// if 
		return result;
	}// createListItem 

	/**
	 * Picks a random index and returns it if that track has not been played; needs a non-empty
	 * list, since Random.nextInt(0) throws.
	 */
	private int randomSearch() {

		int next = (new Random()).nextInt(to_play.size());
		// A played pick falls back to the first unplayed track in list order, so the choice is
		// random only on the first try.
		if (!((PlaylistItem) to_play.elementAt(next)).PLAYED) {
			return next;
		}
		else {
			for (int i = 0; i < to_play.size(); i++) {
				if (!((PlaylistItem) to_play.elementAt(i)).PLAYED) {
					return i;
				}// if 
			}// for 

			// When every track has been played, all flags and the history are reset and a fresh
			// random index is returned, even one just played.
			for (int i = 0; i < to_play.size(); i++) {
				((PlaylistItem) to_play.elementAt(i)).PLAYED = false;
			}// for

			played.removeAllElements();

			next = (new Random()).nextInt(to_play.size());

		}// else 

		return next;
	}// randomSearch

	/**
	 * Background parser that adds items to the window's playlist one at a time, so playback can
	 * start before a long list is finished.
	 */
	static class OperateMP3 extends Thread {
		Enumeration enumer = null;
		final MainWindow mainWindow;

		OperateMP3(MainWindow window, Vector a_to_play) {
			mainWindow = window;
			enumer = a_to_play.elements();
		}// OperateMP3 

		public void run() {
			while (enumer.hasMoreElements()) {

				PlaylistItem pli = ((PlaylistItem) enumer.nextElement());
				// Only items with DID 0 are parsed and added; items whose parsing throws are
				// skipped, as are items with any other DID.
				if (pli.DID == 0) {
					try {
						MP3.getMP3Poperties(pli);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}// catch 
					mainWindow.to_play.addElement(pli);

					// If the playlist screen is showing, the new entry is appended to it directly;
					// pl_changed makes the next showPlaylist rebuild from to_play anyway.
					if (mainWindow.pl != null
							&& Display.getDisplay(mainWindow.m_midlet)
									.getCurrent() == mainWindow.pl) {
						mainWindow.pl.append(mainWindow.createListItem(pli),
								mp3_img);
					}// if 
					mainWindow.pl_changed = true;
				}// if 

			}// while

			// Repaints the band around y 100 where paint draws the position and list size, so the
			// final count appears.
			mainWindow.repaint(0, 100, mainWindow.getWidth(), 20);
		}// run 
	}// OperateMP3

	/**
	 * Stops playback when the canvas is hidden by something other than its own menu or playlist
	 * keys, or while locked, saving the position in the midlet for a later resume.
	 */
	protected void hideNotify() {
		if (blocked || pressed_key == 0 || incoming_call) {
			if (!m_midlet.paused && !m_midlet.after_paused) {
				if (resume_timer != null) {
					resume_timer.cancel();
					// A second hide before the scheduled resume has run cancels that pending
					// resume by replacing the timer.
					resume_timer = new Timer();
					incoming_call = true;

				}// if 
				else {
					m_midlet.time_from_begining = cur_time;
					endPlay();
					incoming_call = true;
					resume_timer = new Timer();
				}// else 
			}// if
		}// if
		if (pressed_key != 0) {
			pressed_key = 0;
		}// if 

	}// hideNotify

	/**
	 * Coming back after such a stop schedules a ResumeTimerTask one second later, unless the
	 * midlet reports itself paused.
	 */
	protected void showNotify() {
		if (incoming_call) {
			if (!m_midlet.paused && !m_midlet.after_paused) {
				wait_to_resume = new ResumeTimerTask(this);
				resume_timer.schedule(wait_to_resume, 1000);
			}// if 
			else {
				return;
			}// else 
		}// if 
	}// showNotify

	/**
	 * Returns the live vector itself, so changes made through it are seen by the window and its
	 * loader thread.
	 */
	Vector getPlaylist() {
		return to_play;
	}// getPlaylist

	/**
	 * Applies the same header overwrite as Play for a position a_time seconds in, then immediately
	 * restores the original bytes before closing the file.
	 */
	void forwardBack(int a_time) {
		byte[] bytes_old = new byte[10];
		// fake ID3v2 header whose tag size makes the player skip to the seek position
		int size_to_seek = (int)(a_time * item.BITRATE / 0.008 + item.TAG);
		byte[] bytes_new = new byte[10];
		bytes_new[0] = 0x49;
		bytes_new[1] = 0x44;
		bytes_new[2] = 0x33;
		bytes_new[3] = 0x03;
		bytes_new[4] = 0;
		bytes_new[5] = 0;
		bytes_new[6] = (byte)((size_to_seek >> 21) & 0x7f);
		bytes_new[7] = (byte)((size_to_seek >> 14) & 0x7f);
		bytes_new[8] = (byte)((size_to_seek >> 7) & 0x7f);
		bytes_new[9] = (byte)((size_to_seek) & 0x7f);
		File f = new File();
		int f_descr = f.open(item.PATH + item.FILE);
		// A negative descriptor means the file could not be opened, and nothing is written.
		if (f_descr < 0) {
			return;
		}
		f.seek(f_descr, 0);
		f.read(f_descr, bytes_old, 0, bytes_old.length);
		try {
			f.seek(f_descr, 0);
			f.write(f_descr, bytes_new, 0, bytes_new.length);
		} catch (Exception e) {
		} finally {
			// The original ten bytes are written back even if writing the crafted header threw.
			f.seek(f_descr, 0);
			f.write(f_descr, bytes_old, 0, bytes_old.length);
			f.close(f_descr);
		}
	}// forwardBack
}// MainWindow
