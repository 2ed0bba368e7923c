package mp3player;

/**
 * Is told when a sound that plays once has ended.
 */
public interface OnPlayerListener {

    /* A listener that does nothing. */
    OnPlayerListener EMPTY = new OnPlayerListener() {
        public void onStop() {
        }
    };

    /* Called after the single pass of the sound has been played. */
    void onStop();
}
