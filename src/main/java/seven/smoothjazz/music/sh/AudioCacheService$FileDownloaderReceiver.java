/*
 * Mirrors FileDownloader progress into the service's cache map and re-broadcasts it under the
 * cache's own actions. Every branch needs a non-empty FROM_URI that the map already contains, so
 * broadcasts for unknown keys change nothing. DOWNLOADING and DOWNLOADED update the entry and are
 * relayed with their paths. CANCELLED only sets the status. ERROR sets the status and reports
 * either the downloader's message or a bare error.
 */
package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver 
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) 
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
			
		if( "seven.smoothjazz.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action) )
		{
			String url = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FROM_URI");
			
			if( url != null && url.length() > 0 && service.cacheMap.contains(url) )
			{
				String path = intent.getStringExtra("seven.smoothjazz.music.sh.extra.TO_PATH");
				
				service.cacheMap.setStatus(url, CacheStatus.DOWNLOADING);

				service.broadcastDownloading(url, path);
			}
		}
		
		if( "seven.smoothjazz.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action) )
		{
			String url = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FROM_URI");
			
			if( url != null && url.length() > 0 && service.cacheMap.contains(url) )
			{
				String path = intent.getStringExtra("seven.smoothjazz.music.sh.extra.TO_PATH");
				
				// The entry is flagged cached before its status becomes DOWNLOADED. The AUTOPLAY
				// flag that the downloader sends back is passed on unchanged to the DOWNLOADED
				// broadcast.
				service.cacheMap.setCached(url, true);
				service.cacheMap.setStatus(url, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", false);
				
				service.broadcastDownloaded(url, path, autoplay);
			}
		}
		else if( "seven.smoothjazz.music.sh.FileDownloader.broadcast.CANCELLED".equals(action) )
		{
			String url = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FROM_URI");
			
			if( url != null && url.length() > 0 && service.cacheMap.contains(url) )
			{
				service.cacheMap.setStatus(url, CacheStatus.CANCELLED);
			}
		}
		else if( "seven.smoothjazz.music.sh.FileDownloader.broadcast.ERROR".equals(action) )
		{
			String url = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FROM_URI");
			
			if( url != null && url.length() > 0 && service.cacheMap.contains(url) )
			{
				service.cacheMap.setStatus(url, CacheStatus.ERROR);
				
				String message = intent.getStringExtra("seven.smoothjazz.music.sh.extra.ERROR_MESSAGE");
				
				// A missing or empty message falls back to broadcastError, whose FILE extra is
				// empty.
				if( message != null && message.length() > 0 )
				{
					service.broadcastFileError(message);
				}
				else
				{
					service.broadcastError();
				}
			}
		}
	}
}
