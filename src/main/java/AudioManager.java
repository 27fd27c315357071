import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound tracks. play asks for a track on a channel and update, once a frame, starts it.
 * Nothing starts before GameBase.enableAudio(true); a track that cannot play is skipped.
 */
public class AudioManager
{
	private static Player[]	players		= new Player[0];

	/** Per channel: the track asked for or playing, -1 for none. */
	public static int[]		tracks		= { -1, -1 };

	/** Per channel: the track started, -1 for none. */
	private static int[]	playing		= { -1, -1 };

	/** Per channel: track, start in ms, volume in percent and loop count not yet started. */
	private static int[][]	requests	= new int[2][];

	public static void allocate(int count)
	{
		players = new Player[count];
	}

	/** Loads track i of a pack, with the content type read by GameBase.loadData. */
	public static void load(String pack, int i)
	{
		GameBase.openResourcePack(pack);
		byte[] data = GameBase.readResource(i);
		GameBase.closeResourcePack();
		try
		{
			players[i] = Manager.createPlayer(new ByteArrayInputStream(data), new String(GameBase.loadedData[i]));
			players[i].realize();
		}
		catch (Exception e)
		{
			TextManager.logError("AudioManager.load", pack + " " + i, e);
		}
	}

	public static void play(int channel, int track, int startMs, int volumePercent, int loops)
	{
		tracks[channel] = track;
		requests[channel] = new int[] { track, startMs, volumePercent, loops };
	}

	public static void update()
	{
		if (!GameBase.audioEnabled)
		{
			return;
		}
		for (int c = 0; c < requests.length; c++)
		{
			int[] r = requests[c];
			requests[c] = null;
			if (r == null)
			{
				continue;
			}
			stop(c);
			try
			{
				Player p = players[r[0]];
				p.setLoopCount(r[3]);
				p.setMediaTime(r[1] * 1000L);
				VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
				if (volume != null)
				{
					volume.setLevel(r[2]);
				}
				p.start();
				playing[c] = r[0];
			}
			catch (Exception e)
			{
				TextManager.logError("AudioManager.update", "track " + r[0], e);
			}
		}
	}

	private static void stop(int channel)
	{
		try
		{
			if (playing[channel] >= 0)
			{
				players[playing[channel]].stop();
			}
		}
		catch (Exception e)
		{}
		playing[channel] = -1;
	}

	public static void stopAll()
	{
		for (int c = 0; c < tracks.length; c++)
		{
			stop(c);
			tracks[c] = -1;
			requests[c] = null;
		}
	}
}
