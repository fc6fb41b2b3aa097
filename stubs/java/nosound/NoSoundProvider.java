// Stand-in sound device for machines without one (CI, servers): it plays nothing and only keeps
// time. This provider, registered in META-INF/services, makes javax.sound find NoSoundMixer.
package nosound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NoSoundProvider extends MixerProvider
{
	private static final NoSoundMixer MIXER = new NoSoundMixer();

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info == null || info.equals(MIXER.getMixerInfo()))
		{
			return MIXER;
		}
		throw new IllegalArgumentException("not a NoSound mixer: " + info);
	}
}
