/*
 * Plays MIDI tracks through a queue. When GameScreen.soundOn is set, playTrack and stopMusic add
 * an event to a fixed array of 16, and the thread from startWorker hands the events in order to
 * handleEvent. Event 0 replaces the current player with one built from the named resource, and
 * event 1 closes it. Only one Player is kept, in a static field.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	public static Player player = null;
	
	public static final void handleEvent(final ItemData data)
	{
		switch(data.index)
		{
			case 0: // playTrack
			{
				// The previous player is closed first, so at most one track plays at a time.
				if(player != null)
					player.close();
				player = null;
				try
				{
					GameCanvas.openResource(data.label);
					player = Manager.createPlayer(GameCanvas.resourceStream, "audio/midi");
					player.realize();
					// A loop count of 1 plays the track once, and 100 is the top of
					// VolumeControl's level range.
					player.setLoopCount(1);
					VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
					if(volume != null) 
						volume.setLevel(100);
					player.prefetch();
					// The stream is closed after prefetch and before start.
					GameCanvas.closeResource();
					player.start();
				}
				catch(Exception e) {}
			}
			return;
			case 1: // stopMusic
			{
				if(player != null)
					player.close();
				player = null;
			}
			return;
		}
	}
	
	public static boolean queueBusy = false;
	public static ItemData[] queue = new ItemData[16];
	public static int queueCount = 0;
	public static int queueHead = 0;
	/**
	 * Indices into this array are the track numbers, and an index outside it leaves the label
	 * null.
	 */
	public static String[] trackNames = {"title.mid", "debriefing.mid", "victory.mid", "levelfailed.mid", "hint.mid"};

	public static final void queueSound(int event, int track)
	{
		String name = null;
		if(track >= 0 && track < trackNames.length)
			name = trackNames[track];
		// The worker resets the counters under the same lock, so no entry is counted between the
		// worker's drained test and its reset.
		synchronized(queue)
		{
			// When the queue is full, the event is dropped.
			if(queueCount >= queue.length)
				return;
			queueBusy = true;
			ItemData entry = new ItemData();
			entry.index = event;
			entry.label = name;
			queue[queueCount++] = entry;
			queueBusy = false;
		}
		// For any event other than a play, the caller sleeps 100 ms.
		if(event != 0)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e) {}
		}
	}

	public static final void startWorker()
	{
		Thread t = new Thread()
		{
			public final void run()
			{
				while(true)
				{
					// The worker waits while queueBusy marks an add in progress.
					if(queueBusy == false)
					{
						if(queueHead < queueCount)
						{
							handleEvent(queue[queueHead++]);
							synchronized(queue)
							{
								// The counters return to 0 only once every queued entry has been
								// handled.
								if(queueHead == queueCount)
								{
									queueCount = 0;
									queueHead = 0;
								}
							}
						}
					}
					else
					{
						yield();
						continue;
					}
					yield();
				}
			}
		};
		t.start();
	}

	public static final void playTrack(int track)
	{
		if(!GameScreen.soundOn)
			return;
		queueSound(0, track);
	}
	public static final void stopMusic()
	{
		if(!GameScreen.soundOn)
			return;
		queueSound(1, -1);
	}
}
