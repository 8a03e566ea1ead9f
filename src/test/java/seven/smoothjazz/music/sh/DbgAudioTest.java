package seven.smoothjazz.music.sh;
import android.os.AsyncTask;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class DbgAudioTest {
	@Test public void dbg() {
		Host host = new Host();
		Audio44509 a = host.launch();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		System.out.println("DBG playlist=" + a.playlist + " tasks=" + pool.getTaskCount() + " done=" + pool.getCompletedTaskCount() + " active=" + pool.getActiveCount() + " pool=" + pool.getPoolSize());
	}
}
