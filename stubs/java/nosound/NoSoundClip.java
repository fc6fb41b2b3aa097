// Stand-in sound device for machines without one: plays nothing, only keeps time. A Clip that
// takes its data, works out how long it would sound (frames / frame rate), and once started
// stops by itself after that time, sending STOP from a daemon timer thread.
package nosound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

class NoSoundClip extends NoSoundLine implements Clip
{
	/** Ends every clip's run; a daemon, so it never keeps the JVM alive. */
	private static final Timer TIMER = new Timer("NoSoundClip", true);

	private byte[] data;

	private int frames;

	/** The frame a run starts from, and where a stopped clip stands. */
	private int position;

	/** How many more times a run goes back to frame 0 after the end, or LOOP_CONTINUOUSLY. */
	private int loops;

	private long startNanos;

	private TimerTask endTask;

	NoSoundClip()
	{
		super(NoSoundMixer.CLIP);
	}

	public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize)
	{
		checkOpen(format);
		if (bufferSize % format.getFrameSize() != 0)
		{
			throw new IllegalArgumentException("not a whole number of frames: " + bufferSize);
		}
		this.data = Arrays.copyOfRange(data, offset, offset + bufferSize);
		this.frames = bufferSize / format.getFrameSize();
		this.position = 0;
		this.format = format;
	}

	public void open(AudioInputStream stream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		int frameSize = stream.getFormat().getFrameSize();
		int size = frameSize > 0 ? out.size() - out.size() % frameSize : out.size();
		open(stream.getFormat(), out.toByteArray(), 0, size);
	}

	public void open()
	{
		throw new IllegalArgumentException("a clip opens with its data");
	}

	/** Does nothing while running, like any line. */
	public void start()
	{
		run(0, false);
	}

	/** Starts, or gives a running clip a new loop count. */
	public void loop(int count)
	{
		run(count, true);
	}

	/**
	 * Starts a run from the current frame, or from frame 0 when the clip stands at its end (a
	 * real clip would end at once).
	 */
	private void run(int count, boolean newCount)
	{
		long at;
		synchronized (this)
		{
			if (format == null || (running && !newCount))
			{
				return;
			}
			boolean wasRunning = running;
			if (running)
			{
				position = (int) getLongFramePosition();
			}
			else if (position >= frames)
			{
				position = 0;
			}
			loops = count;
			running = true;
			schedule();
			if (wasRunning)
			{
				return;
			}
			at = position;
		}
		fire(LineEvent.Type.START, at);
	}

	/** Times a run from position now, and sets up its end unless it loops for ever. */
	private void schedule()
	{
		cancelEnd();
		startNanos = System.nanoTime();
		if (loops != LOOP_CONTINUOUSLY)
		{
			long total = frames - position + (long) loops * frames;
			endTask = new TimerTask()
			{
				public void run()
				{
					finish(this);
				}
			};
			TIMER.schedule(endTask, (nanosFor(total) + 999999) / 1000000);
		}
	}

	private void cancelEnd()
	{
		if (endTask != null)
		{
			endTask.cancel();
			endTask = null;
		}
	}

	private void finish(TimerTask task)
	{
		synchronized (this)
		{
			if (task != endTask)
			{
				return;
			}
			endTask = null;
			running = false;
			position = frames;
			notifyAll();
		}
		try
		{
			fire(LineEvent.Type.STOP, frames);
		}
		catch (RuntimeException e)
		{
			// A failing listener must not kill the timer that ends the other clips.
			e.printStackTrace();
		}
	}

	public void stop()
	{
		long at;
		synchronized (this)
		{
			if (!running)
			{
				return;
			}
			at = halt();
		}
		fire(LineEvent.Type.STOP, at);
	}

	public void close()
	{
		long at;
		boolean wasRunning;
		synchronized (this)
		{
			if (format == null)
			{
				return;
			}
			wasRunning = running;
			at = halt();
			format = null;
			data = null;
		}
		if (wasRunning)
		{
			fire(LineEvent.Type.STOP, at);
		}
	}

	/** Stops the time running, keeps the frame it reached, and returns it. */
	private long halt()
	{
		position = (int) getLongFramePosition();
		running = false;
		cancelEnd();
		notifyAll();
		return position;
	}

	/** Waits until a run that ends by itself has ended. */
	public synchronized void drain()
	{
		while (running && loops != LOOP_CONTINUOUSLY)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void flush()
	{
	}

	public synchronized long getLongFramePosition()
	{
		if (!running || frames == 0)
		{
			return position;
		}
		long played = position + framesIn(System.nanoTime() - startNanos);
		if (played < frames)
		{
			return played;
		}
		if (loops == LOOP_CONTINUOUSLY || played / frames <= loops)
		{
			return played % frames;
		}
		return frames;
	}

	public synchronized void setFramePosition(int frame)
	{
		position = Math.max(0, Math.min(frame, frames));
		if (running)
		{
			schedule();
		}
	}

	public synchronized void setMicrosecondPosition(long microseconds)
	{
		if (format != null)
		{
			setFramePosition((int) framesIn(microseconds * 1000));
		}
	}

	/** Loops always go over the whole clip. */
	public void setLoopPoints(int start, int end)
	{
		if (start != 0 || (end != -1 && end != frames - 1))
		{
			throw new IllegalArgumentException("NoSoundClip only loops over the whole clip");
		}
	}

	public synchronized int getFrameLength()
	{
		return format == null ? AudioSystem.NOT_SPECIFIED : frames;
	}

	public synchronized long getMicrosecondLength()
	{
		return format == null ? AudioSystem.NOT_SPECIFIED : nanosFor(frames) / 1000;
	}

	public synchronized int getBufferSize()
	{
		return data == null ? 0 : data.length;
	}

	/** A clip holds all its data, so there is never room for more. */
	public int available()
	{
		return 0;
	}
}
