package seven.smoothjazz.music.sh;

/**
 * The listener of a map that AudioCacheLoader brought back: reports to the service whose loader
 * receiver took the map in.
 */
public class LoadedCacheListener extends ServiceCacheListener
{
	public LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
