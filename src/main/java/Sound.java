/*
 * Loads two WAV effects into prefetched Players and restarts one from the beginning on play,
 * remembering it as current. stop halts current only while it plays and keeps it for resume. A
 * resource that fails to load leaves a null Player, which play ignores. Every failure is printed
 * rather than thrown.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the shot and explosion effects. stop() halts the effect that is playing and keeps it, so
 * that resume() can start it again.
 */
public class Sound
{
	public boolean enabled = true;
	public Player shotSound;
	public Player explosionSound;
	private Player current;// last effect started
	private Player stopped;// effect halted by stop, waiting for resume

	public Sound()
	{
		shotSound = load("/shot.wav");
		explosionSound = load("/explosion.wav");
	}

	private Player load(String path)
	{
		try
		{
			Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
			player.realize();
			player.prefetch();
			return player;
		}
		catch (Exception e)
		{
			System.out.println("Error loading sound " + path + " " + e);
			return null;
		}
	}

	public void play(Player player)
	{
		if (!enabled || player == null)
		{
			return;
		}
		try
		{
			// Stopping and rewinding first lets an effect that is still playing start over from
			// the beginning.
			player.stop();
			player.setMediaTime(0);
			player.start();
			current = player;
		}
		catch (Exception e)
		{
			System.out.println("Error in play " + e);
		}
	}

	public void stop()
	{
		try
		{
			if (current != null && current.getState() == Player.STARTED)
			{
				current.stop();
				// Only an effect that was still playing is kept. resume clears it, so a second
				// resume does nothing.
				stopped = current;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in stop " + e);
		}
	}

	public void resume()
	{
		try
		{
			if (stopped != null)
			{
				stopped.start();
				stopped = null;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in resume " + e);
		}
	}
}
