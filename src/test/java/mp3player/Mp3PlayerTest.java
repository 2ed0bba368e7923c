package mp3player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/**
 * Plays through the sound card stand-in, stubs/asound.conf, which writes each opened line's PCM
 * to target/played.raw, target/played.raw.0001, ...
 */
public class Mp3PlayerTest {

    /* A quarter second of 16 bit stereo: a tone on the left, another on the right. */
    private static final AudioFormat FORMAT = new AudioFormat(8000, 16, 2, true, false);
    private static final byte[] PCM = new byte[8000];

    static {
        for (int i = 0; i < PCM.length; i += 2) {
            int sample = (int) (8000 * Math.sin(i / (i % 4 == 0 ? 20.0 : 28.0)));
            PCM[i] = (byte) sample;
            PCM[i + 1] = (byte) (sample >> 8);
        }
    }

    private final File wav = new File("target/tone.wav");

    @Before
    public void setUp() throws Exception {
        for (File f : played())
            f.delete();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(PCM), FORMAT,
                PCM.length / 4), AudioFileFormat.Type.WAVE, wav);
    }

    /* The files the stand-in wrote, one a line opened, oldest first. */
    private static File[] played() {
        File[] files = new File("target").listFiles((dir, name) -> name.startsWith("played.raw"));
        Arrays.sort(files);
        return files;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /* How many lines the stand-in holds open, seen through the files this process holds open. */
    private static int openLines() throws Exception {
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().contains("played.raw"))
                open++;
        return open;
    }

    /* Plays the file once with a listener and returns what reached the device. */
    private byte[] playOnce(Mp3Player player) throws Exception {
        AtomicInteger stops = new AtomicInteger();
        player.play(stops::incrementAndGet);
        assertTrue(player.isPlaying());
        waitFor(() -> !player.isPlaying());
        assertEquals(1, stops.get());
        File[] files = played();
        return Files.readAllBytes(files[files.length - 1].toPath());
    }

    @Test
    public void openingAMissingOrNonAudioFileThrows() throws Exception {
        try {
            new Mp3Player("target/missing.wav");
            fail();
        } catch (RuntimeException e) {
            assertEquals("There is no file target/missing.wav", e.getMessage());
        }
        File text = new File("target/text.wav");
        Files.write(text.toPath(), "not a sound".getBytes());
        try {
            new Mp3Player(text.getPath());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof javax.sound.sampled.UnsupportedAudioFileException);
        }
    }

    @Test
    public void playWithListenerPlaysTheFileOnceAndTellsTheListener() throws Exception {
        assertArrayEquals(PCM, playOnce(new Mp3Player(wav.getPath())));
        // Neither the constructor's line nor the pass's is left open.
        assertEquals(0, openLines());
    }

    @Test
    public void playOnceEndsByItself() throws Exception {
        Mp3Player player = new Mp3Player(wav.getPath());
        player.play(false);
        assertTrue(player.isPlaying());
        waitFor(() -> !player.isPlaying());
    }

    @Test
    public void playRepeatsUntilStopped() throws Exception {
        Mp3Player player = new Mp3Player(wav.getPath());
        AtomicInteger stops = new AtomicInteger();
        player.play(true);
        // A play while the sound plays is ignored: its listener is not told.
        player.play(stops::incrementAndGet);
        // The constructor's line and two passes.
        waitFor(() -> played().length >= 3);
        player.stop();
        assertFalse(player.isPlaying());
        Thread.sleep(1000);
        int passes = played().length;
        Thread.sleep(1000);
        assertEquals(passes, played().length);
        assertEquals(0, stops.get());
    }

    @Test
    public void stopCutsShortThePassThatIsPlaying() throws Exception {
        // More than the player reads at a time, so a pass takes several reads.
        File longWav = new File("target/long.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800000]), FORMAT,
                200000), AudioFileFormat.Type.WAVE, longWav);
        Mp3Player player = new Mp3Player(longWav.getPath());
        player.play(true);
        Thread.sleep(200);
        player.stop();
        // A play right after stop() waits for the stopped pass to end, then plays the whole file.
        player.play(false);
        waitFor(() -> !player.isPlaying());
        File[] files = played();
        assertEquals(3, files.length);
        assertTrue(files[1].length() < 800000);
        assertEquals(800000, files[2].length());
    }

    @Test
    public void positionsSilenceTheOtherChannel() throws Exception {
        byte[] left = playOnce(new Mp3Player(wav.getPath(), Mp3Player.Position.LEFT));
        byte[] right = playOnce(new Mp3Player(wav.getPath(), Mp3Player.Position.RIGHT));
        for (int i = 0; i < PCM.length; i++) {
            boolean isLeft = i % 4 < 2;
            assertEquals(isLeft ? PCM[i] : 0, left[i]);
            assertEquals(isLeft ? 0 : PCM[i], right[i]);
        }
        assertArrayEquals(PCM, playOnce(new Mp3Player(wav.getPath(), Mp3Player.Position.NORMAL)));
    }
}
