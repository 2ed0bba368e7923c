import mp3player.Mp3Player;
import mp3player.OnPlayerListener;

/**
 * Plays a sound file once: java -cp target/classes examples/PlayOnce.java FILE [LEFT|RIGHT|NORMAL]
 */
public class PlayOnce {

    public static void main(String[] args) {
        Mp3Player.Position position = args.length > 1
                ? Mp3Player.Position.valueOf(args[1]) : Mp3Player.Position.NORMAL;
        new Mp3Player(args[0], position).play(new OnPlayerListener() {
            public void onStop() {
                System.out.println("Played " + args[0] + " once.");
            }
        });
    }
}
