/*
 * Runs the app's audio download cache as an Android service that clients bind to or send actions
 * to. The AudioCache methods delegate to an in-memory map and return defaults once the map has
 * been released. Saving and loading the map are handed to the separate AudioCacheSaver and
 * AudioCacheLoader services, and downloads to FileDownloader. Their results come back as
 * broadcasts to three receivers, which update this service's shared fields. The saving, loading
 * and pending-load fields let the current cache be saved before a queued load starts, and changes
 * are announced through the service's own broadcasts.
 */
package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	final private Handler handler = new Handler();
	
	CacheListener listener;
	
	/**
	 * Set when a save or load starts and cleared by the matching receiver. The receivers accept a
	 * result only if its FILENAME equals the name held here.
	 */
	boolean saving;
	boolean loading;
	String savingFileName;
	String loadingFileName;
		
	/**
	 * Name of the file the map was loaded from. It stays empty until a load completes, and
	 * onDestroy saves nothing while it is empty.
	 */
	String cacheFileName = ""; 
	/**
	 * A load requested by queueLoad that is waiting for the current cache to be saved; empty when
	 * none is waiting.
	 */
	String pendingLoadName = "";
	
	/**
	 * Starting with an empty map lets the delegating methods work before any load finishes.
	 */
	AudioCache cacheMap = new AudioCacheMap();
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// A new CacheBinder is made for each bind.
		return new CacheBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// after all of them have unbound.
		return true;
	}
	
	@Override
	public void onCreate() 
	{
		// Replaces a null map or the EMPTY_MAP sentinel, so the listener below is never attached
		// to that instance.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
		{
			cacheMap = new AudioCacheMap();
		}
		
		// The loader receiver later swaps in a loaded map with a LoadedCacheListener, so this
		// listener covers only the map built here.
		cacheMap.setListener(new ServiceCacheListener(this));

		// Each null check keeps a receiver from being registered a second time while it is still
		// held.
		if( downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "seven.smoothjazz.music.sh.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "seven.smoothjazz.music.sh.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "seven.smoothjazz.music.sh.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "seven.smoothjazz.music.sh.FileDownloader.broadcast.ERROR" );
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
		
			if( downloaderReceiver != null )
			{
				registerAppReceiver(downloaderReceiver, filter);		
			}
		}
		
		
		if( saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "seven.smoothjazz.music.sh.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "seven.smoothjazz.music.sh.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "seven.smoothjazz.music.sh.AudioCacheSaver.broadcast.ERROR" );
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
		
			if( saverReceiver != null )
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if( loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "seven.smoothjazz.music.sh.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "seven.smoothjazz.music.sh.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "seven.smoothjazz.music.sh.AudioCacheLoader.broadcast.ERROR" );
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
		
			if( loaderReceiver != null )
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps'
		// broadcasts from reaching these receivers.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// The receivers are unregistered first, so no late result touches the state being torn
		// down.
		if( downloaderReceiver != null)
		{
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		
		if( saverReceiver != null)
		{
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			// Clearing savingFileName before the final saveCache keeps an unfinished save of the
			// same name from blocking it.
			saving = false;
			savingFileName = "";
		}

		
		if( loaderReceiver != null)
		{
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// This save must come before the map is nulled, because saveCache does nothing without a
		// map and puts the map into its intent. If cacheFileName is empty, nothing is written.
		saveCache( cacheFileName );

		if( cacheMap != null )
		{
			cacheMap.setListener(null);
		}
		
		// After this, reads return "", false, CacheStatus.NONE or CacheItem.empty(), and writes
		// are dropped.
		cacheMap = null;
	}
	
	/**
	 * Like every AudioCache method below, this forwards to cacheMap and falls back to a default
	 * when the map has been released.
	 */
	@Override
	public final String getCacheDirectory() 
	{
		return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
	}

	@Override
	public final boolean contains(String key) 
	{
		return (cacheMap != null) ? cacheMap.contains(key) : false;
	}

	@Override
	public final CacheItem getItem(String key) 
	{
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final void setProgress(String key, int progress) 
	{
		if( cacheMap != null )
		{
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String key, int progress, CacheStatus status) 
	{
		if( cacheMap != null )
		{
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	@Override
	public final void setCached(String key, boolean cached) 
	{
		if( cacheMap != null )
		{
			cacheMap.setCached(key, cached);
		}
	}

	@Override
	public final boolean isCached(String key) 
	{
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}

	@Override
	public final void setStatus(String key, CacheStatus status) 
	{
		if( cacheMap != null )
		{
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final CacheStatus getStatus(String key) 
	{
		return (cacheMap != null) ? cacheMap.getStatus(key) : CacheStatus.NONE;
	}

	@Override
	public final void setFilePath(String key, String filePath) 
	{
		if( cacheMap != null )
		{
			cacheMap.setFilePath(key, filePath);
		}
	}

	@Override
	public final String getFilePath(String key) 
	{
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key) 
	{
		return (cacheMap != null) ? cacheMap.getFileName(key) : "";
	}

	@Override
	public final String createTempPath(String key) 
	{
		return (cacheMap != null) ? cacheMap.createTempPath(key) : "";
	}
	
	/**
	 * Starts AudioCacheLoader for the named file unless that name is already loading. The loader
	 * receiver picks up the result and clears the loading state. A name that was pending is
	 * cleared as it starts. Nothing here waits for a save in progress; queueLoad is the path that
	 * does.
	 */
	final void loadCache( String filename )
	{
		if( filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(loadingFileName) )
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", filename);
			
			loading = true;
			loadingFileName = filename;
			
			startService(intent);
			
			if( filename.equals(pendingLoadName) )
			{
				pendingLoadName = "";
			}
		}
	}
	
	/**
	 * Sends the map to AudioCacheSaver under the given name. A second request for a name that is
	 * still being saved is ignored until the saver receiver clears savingFileName.
	 */
	private void saveCache( String filename )
	{
		if( filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName) )
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("seven.smoothjazz.music.sh.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
			intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", filename);
			
			saving = true;
			savingFileName = filename;
			
			startService(intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		final String action = intent.getAction();
		
		// START and SET_ITEM are accepted but do nothing here.
		if( action.equals("seven.smoothjazz.music.sh.AudioCache.action.START") )
		{
			
		}
		else if( action.equals("seven.smoothjazz.music.sh.AudioCache.action.SAVE_CACHE") )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename == null || filename.length() == 0 )
			{
				// A missing or empty FILENAME falls back to the default cache file, for both save
				// and load.
				filename = "seven.smoothjazz.music.sh_cache.dat";
			}
			
			saveCache(filename);
		}
		else if( action.equals("seven.smoothjazz.music.sh.AudioCache.action.LOAD_CACHE") )
		{
			String filename = intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME");
			
			if( filename == null || filename.length() == 0 )
			{
				filename = "seven.smoothjazz.music.sh_cache.dat";
			}
			
			loadCache(filename);
		}
		else if( action.equals("seven.smoothjazz.music.sh.AudioCache.action.SET_ITEM") )
		{
			
		}
		else if( action.equals("seven.smoothjazz.music.sh.AudioCache.action.DOWNLOAD") )
		{
			// OVERWRITE becomes startDownload's override flag and AUTOPLAY is passed through; both
			// default to false.
			startDownload( intent.getStringExtra("seven.smoothjazz.music.sh.extra.FROM_URI"), intent.getBooleanExtra("seven.smoothjazz.music.sh.extra.OVERWRITE", false), intent.getBooleanExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", false) );
		}
		else if( action.equals("seven.smoothjazz.music.sh.AudioCache.action.DELETE") )
		{
			deleteItem( intent.getStringExtra("seven.smoothjazz.music.sh.extra.FROM_URI") );
		}
		
		// With START_NOT_STICKY the system does not restart the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}
	
	// Saves the current cache first when another one is requested; the pending one is loaded once saving ends.
	public final void queueLoad(String filename)
	{
		if( filename != null && filename.length() > 0 )
		{
			// With no cache loaded yet, the file is loaded at once. A different file waits behind
			// a save of the current one. Asking for the same file only clears any queued load:
			// with "a.dat" current, queueLoad("a.dat") leaves pendingLoadName empty and starts
			// nothing.
			if( cacheFileName == null || cacheFileName.length() == 0 )
			{
				loadCache(filename);
			}
			else
			{
				if( !filename.equals(cacheFileName) )
				{
					pendingLoadName = filename;				
					saveCache(cacheFileName);
				}
				else
				{
					pendingLoadName = "";
				}
			}	
		}
	}
	
	public final void cancelDownload(String key)
	{
		if( cacheMap != null && key != null && key.length() > 0 )
		{
			CacheStatus status = cacheMap.getStatus(key);
			
			// A cancel is sent only while the item is QUEUED or DOWNLOADING. The CANCELLED status
			// is set later by the downloader receiver, when FileDownloader reports it.
			if( status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING )
			{
				Intent intent = new Intent("seven.smoothjazz.music.sh.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", key);
				
				startService(intent);
			}
		}
	}
	
	public final boolean deleteItem( String url)
	{
		// Returns true once the online check passes and the entry is cached, even though the file
		// is removed later by a background task. Returns false when offline, when the entry is not
		// cached, or when the key is empty.
		boolean success = false;
		
		if( cacheMap != null && url != null && url.length() > 0 )
		{		
			if( ConnectivityCheck.isOnline() )
			{
				if( cacheMap.isCached(url) )
				{
					success = true;
					
					String path = cacheMap.getFilePath(url);
					
					if( path != null && path.length() > 0 )
					{
						File file = new File(path);
						
						if( file.exists() )
						{
							FileDeleteCallback callback = new FileDeleteCallback(this, url, path);
							
							AsyncFileTask task = new AsyncFileTask(callback);
							
							task.execute(path);
						}
						else
						{
							// If the file is already gone, the entry is reset at once to uncached
							// and READY, with no DELETED broadcast from here.
							cacheMap.setCached(url, false);
							cacheMap.setStatus(url, CacheStatus.READY);
						}
					}
				}
			}
		}
		
		return success;
	}
	
	public final boolean startDownload(String urlFrom, boolean override, boolean autoplay)
	{
		boolean success = false;
		
		if( cacheMap != null )
		{
			if( urlFrom != null && urlFrom.length() > 0 )
			{
				// With override off and a cached file that still exists, nothing is downloaded:
				// the item goes to READY, ALREADY_IN_CACHE carries the existing path, and true is
				// returned. A cached entry whose file is missing falls through to a new download.
				if( !override && cacheMap.isCached(urlFrom) )
				{
					String path = cacheMap.getFilePath(urlFrom);
					
					File file = new File(path);
					
					if( file.exists() )
					{
						cacheMap.setStatus(urlFrom, CacheStatus.READY);
						
						final Intent intent = new Intent();
				        intent.setAction("seven.smoothjazz.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
				        intent.addCategory(Intent.CATEGORY_DEFAULT);
				        intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", urlFrom);
				        intent.putExtra("seven.smoothjazz.music.sh.extra.TO_PATH", path);
				        intent.putExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", autoplay );
				        
				        sendBroadcast(intent);
				        
				        return true;
					}
				}
				
				if( ConnectivityCheck.isOnline() )
				{
					// Here true means the download was handed to FileDownloader, not that it
					// finished; progress comes back through the downloader receiver.
					success = true;
					
					cacheMap.setStatus(urlFrom, CacheStatus.QUEUED);
					
					File cacheDir = new File(cacheMap.getCacheDirectory());
					// The cache directory is created if missing. A temp path from the map becomes
					// both the entry's file path and the downloader's TO_PATH.
					cacheDir.mkdirs();
					
					String tempPath = cacheMap.createTempPath(urlFrom);
					cacheMap.setFilePath(urlFrom, tempPath);
					
					Intent intent = new Intent(this, FileDownloader.class );
					intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", urlFrom );
					intent.putExtra("seven.smoothjazz.music.sh.extra.TO_PATH", cacheMap.getFilePath(urlFrom) );
					// The downloader is asked for audio content and told to reject text/html.
					// OVERWRITE is sent as false whatever override was.
					intent.putExtra("seven.smoothjazz.music.sh.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", autoplay);
					intent.putExtra("seven.smoothjazz.music.sh.extra.OVERWRITE", false);
					ArrayList<String> arr = new ArrayList<String>();
					arr.add("text/html");
					intent.putStringArrayListExtra("seven.smoothjazz.music.sh.extra.UNACCEPTABLE_MIME_TYPES", arr);
					
					startService(intent);
				}
			}
		}
		
		return success;
	}
	
	final void broadcastDownloaded( String from, String to, boolean autoplay )
	{
        // Each broadcast below is implicit, carries CATEGORY_DEFAULT and uses the shared extra
        // names. Three of them share the ERROR action and differ only in their extras.
        final Intent intent = new Intent();
        
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", from );
        intent.putExtra("seven.smoothjazz.music.sh.extra.TO_PATH", to );
        intent.putExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", autoplay );
        
        sendBroadcast( intent );
	}
	
	final void broadcastDownloading( String from, String to )
	{
        final Intent intent = new Intent();
        
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", from );
        intent.putExtra("seven.smoothjazz.music.sh.extra.TO_PATH", to );
        
        sendBroadcast( intent );
 	}
	
	final void broadcastError()
	{
        final Intent intent = new Intent();
        
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An error with no file carries an empty FILE extra.
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILE", "");
        
        sendBroadcast( intent );
	}
	
	final void broadcastErrorMessage( String url, String message )
	{
        final Intent intent = new Intent();
        
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastError, this names the failing url in FILE and adds the message.
        intent.putExtra("seven.smoothjazz.music.sh.extra.ERROR_MESSAGE", message);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILE", url);
        
        sendBroadcast( intent );
	}
	
	final void broadcastStatusChange( String url, CacheStatus newStatus )
	{
        final Intent intent = new Intent();
		
        intent.setAction("seven.smoothjazz.music.sh.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, a String, not as the enum value.
        intent.putExtra("seven.smoothjazz.music.sh.extra.STATUS", newStatus.name() );
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILE", url);
        
        sendBroadcast(intent);
	}
	
	final void broadcastDeleted( String url, String path )
	{
        final Intent intent = new Intent();
		
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.DELETED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", url);
        intent.putExtra("seven.smoothjazz.music.sh.extra.TO_PATH", path);
        
        sendBroadcast(intent);
	}
	
	final void broadcastSaved( String filename )
	{
        final Intent intent = new Intent();
		
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.SAVED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", filename );
        
        sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.LOADED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", filename );
        
        sendBroadcast(intent);
	}
	
	final void broadcastFileError(String filename)
	{
		final Intent intent = new Intent();
		
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The argument goes into the FILE extra; the downloader receiver passes its error message
        // here.
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILE", filename );
        
        sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		
        intent.setAction( "seven.smoothjazz.music.sh.AudioCache.broadcast.CANCELLED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", filename );
        
        sendBroadcast(intent);
	}

	@Override
	public final void setListener(CacheListener listener) 
	{
		// Only the service keeps this listener. The map's own listener, set in onCreate or by the
		// loader receiver, is left unchanged.
		this.listener = listener;
	}
}
