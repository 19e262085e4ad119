/*
 * Entry point for the application: the first startApp builds a GameCanvas, shows it, initializes
 * it and runs it on its own thread, and later calls resume from a pause. pauseApp marks the canvas
 * paused, saves its speed, sets the speed to -1 and stops sound; startApp restores both. The timer
 * resolution is printed once before setup.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TRL extends MIDlet
{
	public volatile boolean bRunning = false;
	private static MIDlet midlet; // Instance of MIDlet class
	private GameCanvas game;
	private Thread gameThread;
	private int savedSpeed;
	
	private boolean firstStart=true;

	public TRL()
	{
		// startApp passes this static field to Display.getDisplay, so it has to be set here in the
		// constructor.
		midlet = this; // must be before calling game
	}

	public void startApp() throws MIDletStateChangeException
	{
		if(firstStart) // MIDlet starts for the first time
		{
			// For statistical purpose only
			printTimerResolution();
			
			try
			{
				Display display = Display.getDisplay(midlet);

				game = new GameCanvas(this,20);
				display.setCurrent(game);
				game.init();
				if (gameThread == null || !bRunning)
				{
					gameThread = new Thread(game);
					gameThread.start();
				}
				
				// The flag is cleared only after setup succeeds, so if setup throws, the next
				// startApp runs the full setup again instead of the resume branch.
				firstStart=false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else // MIDlet resumes after a pause
		{
			// Resume play
			game.paused=false;
			// This relies on pauseApp having stored savedSpeed first.
			game.speed=savedSpeed;
			
		  	if(game.sound.enabled)
		  	{
		  		game.sound.resume();
		  	}
		}
	}

	public void pauseApp()
	{
		System.out.println("----------- PauseApp has been called ----------------- ");
		
		try
		{
			// Stop the clock
			game.paused=true;
			// Speed is saved before being overwritten, otherwise resuming would restore -1.
			savedSpeed=game.speed;
			game.speed=-1;
			
			// Stop the sounds
		  	if(game.sound.enabled)
		  	{
		  		game.sound.stop();
		  	}
		  	
			System.gc();
				  
			// give other threads a chance to run
			Thread.yield();
			
		}
		catch (Exception e)
		{
			System.out.print("Error in pauseApp() " + e.toString());
			e.printStackTrace();
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		
		notifyDestroyed();
		System.gc();
		
	}
	
	private static void printTimerResolution()
	{
		// These values are used to see whether we have high resolution timers

		long timeStamp1 = 0;
		long newTimeStamp1 = 0;
		long timeStamp2 = 0;
		long newTimeStamp2 = 0;
		long timeStamp3 = 0;
		long newTimeStamp3 = 0;
		long timeStamp4 = 0;
		long newTimeStamp4 = 0;
		long totalResolution = 0;
		long resolution = 0;

		timeStamp1 = System.currentTimeMillis();
		newTimeStamp1 = System.currentTimeMillis();
		// Busy-waits until the millisecond clock changes; that step times 1000 gives microseconds.
		while (timeStamp1 == newTimeStamp1)
		{
			newTimeStamp1 = System.currentTimeMillis();
		}
		totalResolution += 1000 * (newTimeStamp1 - timeStamp1);
		
		timeStamp2 = System.currentTimeMillis();
		newTimeStamp2 = System.currentTimeMillis();
		while (timeStamp2 == newTimeStamp2)
		{
			newTimeStamp2 = System.currentTimeMillis();
		}
		totalResolution += 1000 * (newTimeStamp2 - timeStamp2);

		timeStamp3 = System.currentTimeMillis();
		newTimeStamp3 = System.currentTimeMillis();
		while (timeStamp3 == newTimeStamp3)
		{
			newTimeStamp3 = System.currentTimeMillis();
		}
		totalResolution += 1000 * (newTimeStamp3 - timeStamp3);

		timeStamp4 = System.currentTimeMillis();
		newTimeStamp4 = System.currentTimeMillis();
		while (timeStamp4 == newTimeStamp4)
		{
			newTimeStamp4 = System.currentTimeMillis();
		}
		totalResolution += 1000 * (newTimeStamp4 - timeStamp4);

		// Average of the four samples with integer division, e.g. ticks of 10, 10, 15, 15 ms give
		// 50000 / 4 = 12500 microsecs.
		resolution = totalResolution / 4;

		System.out.println("System Time resolution: " + resolution + " microsecs");
	}
}
