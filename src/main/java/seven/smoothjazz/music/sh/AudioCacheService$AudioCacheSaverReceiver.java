/*
 * Finishes a background save for AudioCacheService. A SAVED, CANCELLED or ERROR broadcast counts
 * only when its FILENAME matches savingFileName. Each accepted outcome relays the result, clears
 * the saving state and starts any load that queueLoad left waiting. So a pending load runs once
 * the old cache has been written or its save has ended without it.
 */
package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) 
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		
		if( "seven.smoothjazz.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action) )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename != null && filename.equals(service.savingFileName) )
			{				
				service.broadcastSaved(filename);
				
				// Saving state is cleared before the queued load starts, because saveCache refuses
				// a name still equal to savingFileName.
				service.saving = false;
				service.savingFileName = "";
	
				if( service.pendingLoadName != null && service.pendingLoadName.length() > 0 )
				{
					// Example: queueLoad("b.dat") while "a.dat" is current sets pendingLoadName to
					// "b.dat" and saves "a.dat"; this SAVED for "a.dat" then loads "b.dat".
					service.loadCache(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}
		else if( "seven.smoothjazz.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename != null && filename.equals(service.savingFileName) )
			{
				service.broadcastCancelled(filename);
				
				service.saving = false;
				service.savingFileName = "";
	
				if( service.pendingLoadName != null && service.pendingLoadName.length() > 0 )
				{
					service.loadCache(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}
		else if( "seven.smoothjazz.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action) )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename != null && filename.equals(service.savingFileName) )
			{
				service.broadcastError();
				
				service.saving = false;
				service.savingFileName = "";
	
				if( service.pendingLoadName != null && service.pendingLoadName.length() > 0 )
				{
					service.loadCache(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}
	}
}
