package seven.smoothjazz.music.sh;

import android.os.Binder;

/**
 * Hands the bound AudioService itself to a client in the same process.
 */
public class AudioBinder extends Binder {
	private final AudioService service;

	public AudioBinder(AudioService service) {
		this.service = service;
	}

	public AudioService getService() {
		return service;
	}
}
