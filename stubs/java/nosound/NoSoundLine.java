// Stand-in sound device for machines without one: plays nothing, only keeps time. What
// NoSoundClip and NoSoundSourceDataLine share: the open format, the running flag, the
// listeners that get START and STOP, no controls, and the sums from bytes and frames to time.
package nosound;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class NoSoundLine implements DataLine
{
	private final DataLine.Info info;

	private final CopyOnWriteArrayList<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();

	/** Null while the line is closed. */
	protected AudioFormat format;

	protected boolean running;

	NoSoundLine(DataLine.Info info)
	{
		this.info = info;
	}

	/** Checks a format before opening with it; the line must be closed. */
	protected void checkOpen(AudioFormat f)
	{
		if (format != null)
		{
			throw new IllegalStateException("line already open");
		}
		if (!info.isFormatSupported(f) || f.getFrameSize() <= 0 || f.getFrameRate() <= 0)
		{
			throw new IllegalArgumentException("NoSound plays no " + f);
		}
	}

	protected long nanosFor(long frames)
	{
		return (long) (frames * 1e9 / format.getFrameRate());
	}

	protected long framesIn(long nanos)
	{
		return (long) (nanos * (double) format.getFrameRate() / 1e9);
	}

	/** Tells the listeners, from the calling thread, which must not hold the line's lock. */
	protected void fire(LineEvent.Type type, long framePosition)
	{
		LineEvent event = new LineEvent(this, type, framePosition);
		for (LineListener listener : listeners)
		{
			listener.update(event);
		}
	}

	public DataLine.Info getLineInfo()
	{
		return info;
	}

	public synchronized boolean isOpen()
	{
		return format != null;
	}

	public synchronized AudioFormat getFormat()
	{
		return format;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public boolean isActive()
	{
		return isRunning();
	}

	public int getFramePosition()
	{
		return (int) getLongFramePosition();
	}

	public synchronized long getMicrosecondPosition()
	{
		return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	public Control[] getControls()
	{
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control)
	{
		return false;
	}

	public Control getControl(Control.Type control)
	{
		throw new IllegalArgumentException("NoSound has no controls");
	}

	public void addLineListener(LineListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	public void removeLineListener(LineListener listener)
	{
		listeners.remove(listener);
	}
}
