/*
 * Applies the results of a background cache load to the owning AudioCacheService. A LOADED,
 * CANCELLED or ERROR broadcast counts only when its FILENAME extra matches the service's
 * loadingFileName. A successful load swaps in the map from the intent and announces it. Every
 * outcome that is accepted ends the loading state.
 */
package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) 
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		
		if( "seven.smoothjazz.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action) )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			// A null name, or one that differs from the load in progress, is ignored: a LOADED for
			// "a.dat" that arrives while "b.dat" loads changes nothing.
			if( filename != null && filename.equals(service.loadingFileName) )
			{
				service.cacheFileName = filename;
				// From here on, the service's AudioCache calls read the loaded map, and onDestroy
				// saves back to cacheFileName.
				service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("seven.smoothjazz.music.sh.extra.AUDIO_CACHE");
				
				if( filename.equals(service.pendingLoadName) )
				{
					service.pendingLoadName = "";
				}
				
				service.cacheMap.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				
				// Clearing the name lets loadCache accept this filename again, since it refuses a
				// name equal to loadingFileName.
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if( "seven.smoothjazz.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename != null && filename.equals(service.loadingFileName) )
			{	
				service.broadcastCancelled(filename);
				
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if( "seven.smoothjazz.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action) )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename != null && filename.equals(service.loadingFileName) )
			{
				service.broadcastError();
				
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
