import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds over MMAPI, one player each. A sound interrupts the one playing unless that
 * one has a higher priority; nothing plays while sound is off.
 */
public final class MusicPlayer
{

	private String[] files;
	private int[] volumes;
	private int[] priorities;
	private int[] loops;
	private Player[] players;
	/**
	 * Index of the next sound loadNext reads.
	 */
	private int loaded;

	/**
	 * The sound playing or paused, or -1.
	 */
	private int current = -1;
	private boolean paused;
	private boolean enabled = true;

	public void load(String[] files, int[] volumes, int[] priorities, int[] loops)
	{
		this.files = files;
		this.volumes = volumes;
		this.priorities = priorities;
		this.loops = loops;
		players = new Player[files.length];
		loaded = 0;
	}

	/**
	 * Loads the next sound and returns how many are still to load. A volume of 0 keeps the
	 * player's own level.
	 */
	public int loadNext() throws Exception
	{
		// Every file is opened as MIDI.
		Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + files[loaded]), "audio/midi");
		p.realize();
		p.prefetch();
		p.setLoopCount(loops[loaded]);
		if (volumes[loaded] > 0)
		{
			((VolumeControl)p.getControl("VolumeControl")).setLevel(volumes[loaded]);
		}
		players[loaded++] = p;
		// With 5 files, the third call returns 2; the caller repeats until 0.
		return files.length - loaded;
	}

	/**
	 * Plays sound index, from its start when fromStart is set.
	 */
	public void play(int index, boolean fromStart)
	{
		// Sounds not loaded yet are ignored.
		if (!enabled || index >= players.length || players[index] == null)
		{
			return;
		}
		// Only a higher-priority sound still in STARTED state blocks; equal priority interrupts,
		// and a finished sound never blocks.
		if (current >= 0 && current != index && isPlaying(current) && priorities[current] > priorities[index])
		{
			return;
		}
		// stop also clears paused, so a later resume cannot restart the old sound.
		stop();
		try
		{
			if (fromStart)
			{
				players[index].setMediaTime(0);
			}
			players[index].start();
			// current is set only if start did not throw.
			current = index;
		}
		catch (MediaException ignore)
		{
		}
	}

	public boolean isPlaying(int index)
	{
		return players[index] != null && players[index].getState() == Player.STARTED;
	}

	public void stop()
	{
		paused = false;
		if (current < 0)
		{
			return;
		}
		try
		{
			players[current].stop();
		}
		catch (MediaException ignore)
		{
		}
		current = -1;
	}

	public void pause()
	{
		if (current >= 0 && isPlaying(current))
		{
			try
			{
				players[current].stop();
				paused = true;
			}
			catch (MediaException ignore)
			{
			}
		}
	}

	public void resume()
	{
		// paused is set only by pause and cleared by stop, so resume restarts only a sound that
		// pause stopped.
		if (paused && enabled)
		{
			paused = false;
			try
			{
				players[current].start();
			}
			catch (MediaException ignore)
			{
			}
		}
	}

	/**
	 * Stops what plays and rewinds every sound, as a new level begins.
	 */
	public void restart()
	{
		stop();
		for (int i = 0; i < players.length; i++)
		{
			try
			{
				// Every sound must be loaded by now; a null player throws, and only MediaException
				// is caught.
				players[i].setMediaTime(0);
			}
			catch (MediaException ignore)
			{
			}
		}
	}

	public void enable()
	{
		enabled = true;
	}

	public void disable()
	{
		stop();
		enabled = false;
	}
}
