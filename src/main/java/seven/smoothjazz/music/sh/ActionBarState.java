package seven.smoothjazz.music.sh;

/**
 * The home-as-up decision that Audio44509 makes once per process.
 */
public class ActionBarState {
	/*package*/ boolean initialized;
	/*package*/ boolean useHomeAsUp;
}
