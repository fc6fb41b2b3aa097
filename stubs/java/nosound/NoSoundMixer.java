// Stand-in sound device for machines without one: plays nothing, only keeps time. The one
// mixer of NoSoundProvider; it hands out a NoSoundClip or a NoSoundSourceDataLine for any PCM
// format, as many as asked for.
package nosound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class NoSoundMixer implements Mixer
{
	private static final int ANY = AudioSystem.NOT_SPECIFIED;

	/** Every PCM format: unspecified fields match anything, and byte order is not compared. */
	private static final AudioFormat[] PCM = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
		new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false) };

	static final DataLine.Info CLIP = new DataLine.Info(Clip.class, PCM, ANY, ANY);

	static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, PCM, ANY, ANY);

	private final Mixer.Info mixerInfo = new Mixer.Info("NoSound", "stand-in",
		"Plays nothing, only keeps time", "1.0")
	{
	};

	public Mixer.Info getMixerInfo()
	{
		return mixerInfo;
	}

	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[] { CLIP, SOURCE };
	}

	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		if (info.matches(CLIP))
		{
			return new Line.Info[] { CLIP };
		}
		if (info.matches(SOURCE))
		{
			return new Line.Info[] { SOURCE };
		}
		return new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info)
	{
		return info.matches(CLIP) || info.matches(SOURCE);
	}

	public Line getLine(Line.Info info)
	{
		if (info.matches(CLIP))
		{
			return new NoSoundClip();
		}
		if (info.matches(SOURCE))
		{
			return new NoSoundSourceDataLine();
		}
		throw new IllegalArgumentException("NoSound offers no " + info);
	}

	/** Any number of lines, so javax.sound counts it as a mixing mixer. */
	public int getMaxLines(Line.Info info)
	{
		return isLineSupported(info) ? ANY : 0;
	}

	public Line[] getSourceLines()
	{
		return new Line[0];
	}

	public Line[] getTargetLines()
	{
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("NoSound does not synchronize lines");
	}

	public void unsynchronize(Line[] lines)
	{
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}

	// The mixer as a Line: always usable, no controls, no events.

	public Line.Info getLineInfo()
	{
		return new Line.Info(Mixer.class);
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public boolean isOpen()
	{
		return true;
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
	}

	public void removeLineListener(LineListener listener)
	{
	}
}
