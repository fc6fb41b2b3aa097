// Stand-in sound device for machines without one: plays nothing, only keeps time. A
// SourceDataLine whose write blocks for as long as the bytes would sound, so whoever feeds it
// (Java's software MIDI synthesizer) keeps real-time pace. Time runs whether it is started or not.
package nosound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.SourceDataLine;

class NoSoundSourceDataLine extends NoSoundLine implements SourceDataLine
{
	private int bufferSize;

	private long framesWritten;

	/** The System.nanoTime at which everything written so far has sounded. */
	private long playedUntil;

	/** Counts flushes and closes, which cut short the writes waiting on the old data. */
	private int cuts;

	NoSoundSourceDataLine()
	{
		super(NoSoundMixer.SOURCE);
	}

	/** Without a size the buffer holds half a second. */
	public synchronized void open(AudioFormat format, int bufferSize)
	{
		checkOpen(format);
		int frameSize = format.getFrameSize();
		if (bufferSize <= 0)
		{
			bufferSize = (int) (format.getFrameRate() / 2) * frameSize;
		}
		this.bufferSize = Math.max(frameSize, bufferSize - bufferSize % frameSize);
		this.framesWritten = 0;
		this.playedUntil = System.nanoTime();
		this.format = format;
	}

	public void open(AudioFormat format)
	{
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open()
	{
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	public void start()
	{
		synchronized (this)
		{
			if (format == null || running)
			{
				return;
			}
			running = true;
		}
		fire(LineEvent.Type.START, getLongFramePosition());
	}

	public void stop()
	{
		synchronized (this)
		{
			if (!running)
			{
				return;
			}
			running = false;
		}
		fire(LineEvent.Type.STOP, getLongFramePosition());
	}

	public void close()
	{
		boolean wasRunning;
		synchronized (this)
		{
			if (format == null)
			{
				return;
			}
			wasRunning = running;
			running = false;
			format = null;
			cuts++;
			notifyAll();
		}
		if (wasRunning)
		{
			fire(LineEvent.Type.STOP, framesWritten);
		}
	}

	/** Takes the bytes and returns once they would have sounded, or at a flush or close. */
	public synchronized int write(byte[] b, int off, int len)
	{
		if (format == null)
		{
			return 0;
		}
		if (len % format.getFrameSize() != 0)
		{
			throw new IllegalArgumentException("not a whole number of frames: " + len);
		}
		if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new ArrayIndexOutOfBoundsException(off + len);
		}
		long frames = len / format.getFrameSize();
		long now = System.nanoTime();
		if (playedUntil - now < 0)
		{
			playedUntil = now;
		}
		playedUntil += nanosFor(frames);
		framesWritten += frames;
		waitUntil(playedUntil);
		return len;
	}

	public synchronized void drain()
	{
		if (format != null)
		{
			waitUntil(playedUntil);
		}
	}

	private void waitUntil(long until)
	{
		int cut = cuts;
		for (long left; cut == cuts && (left = until - System.nanoTime()) > 0;)
		{
			try
			{
				wait(left / 1000000, (int) (left % 1000000));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Drops what has not sounded yet. */
	public synchronized void flush()
	{
		if (format != null)
		{
			framesWritten -= pendingFrames();
			playedUntil = System.nanoTime();
			cuts++;
			notifyAll();
		}
	}

	private long pendingFrames()
	{
		return Math.max(0, framesIn(playedUntil - System.nanoTime()));
	}

	public synchronized long getLongFramePosition()
	{
		return format == null ? framesWritten : framesWritten - pendingFrames();
	}

	public synchronized int getBufferSize()
	{
		return bufferSize;
	}

	public synchronized int available()
	{
		return format == null ? 0 : (int) Math.max(0, bufferSize - pendingFrames() * format.getFrameSize());
	}
}
