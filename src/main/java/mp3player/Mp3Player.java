package mp3player;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays sound files.
 */
public class Mp3Player {

    /* When first created, there is no sound playing */
    private volatile boolean isStopped = true;

    /* The file which this class will attempt to play. */
    private String filename;

    /* The original stereo position when creating the player. */
    private Position startPosition;

    private int EXTERNAL_BUFFER_SIZE = 720896;

    /* Javasound data */
    private SourceDataLine sourceDataLine;
    private AudioInputStream audioInputStream;
    private File soundFile;

    /* The thread of the last play, which has to end before another play starts. */
    private Thread playerThread = new Thread();

    public enum Position {
        LEFT, RIGHT, NORMAL
    }

    /**
     * Give the sound file to play.
     */
    public Mp3Player(String wavfile) {
        this(wavfile, Position.NORMAL);
    }

    /**
     * Give the desired stereo position: LEFT, RIGHT, NORMAL.
     */
    public Mp3Player(String wavfile, Position position) {
        filename = wavfile;
        startPosition = position;

        soundFile = new File(filename);
        if (!soundFile.exists()) {
            // A missing file fails at construction rather than at play time.
            throw new RuntimeException("There is no file " + filename);
        }

        /* This should return a valid AudioInputStream. */
        resetAudioStream();
    }

    /**
     * Opens a fresh AudioInputStream and a new data line for it.
     */
    private void resetAudioStream() {
        try {
            // The stream and line of the constructor or of the last pass are let go first.
            if (audioInputStream != null) {
                audioInputStream.close();
                sourceDataLine.close();
            }
            audioInputStream = AudioSystem.getAudioInputStream(soundFile);
        } catch (UnsupportedAudioFileException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        AudioFormat format = audioInputStream.getFormat();
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

        try {
            sourceDataLine = (SourceDataLine) AudioSystem.getLine(info);
            sourceDataLine.open(format);
        } catch (LineUnavailableException e) {
            throw new RuntimeException(e);
        }

        // Without a PAN control the requested position is ignored. PAN runs from -1.0 (left) to
        // 1.0 (right).
        if (sourceDataLine.isControlSupported(FloatControl.Type.PAN)) {
            FloatControl pan = (FloatControl) sourceDataLine
                    .getControl(FloatControl.Type.PAN);
            if (startPosition == Position.RIGHT)
                pan.setValue(1.0f);
            else if (startPosition == Position.LEFT)
                pan.setValue(-1.0f);
            else if (startPosition == Position.NORMAL)
                pan.setValue(0.0f);
        }
    }


    /**
     * @param repeat set to true if you want the sound to continuously repeat.
     */
    public void play(boolean repeat) {
        // EMPTY stands in for a listener, so onStop can be called without a null check.
        startPlay(new PlayerThread(repeat, OnPlayerListener.EMPTY));
    }

    public void play(OnPlayerListener listener) {
        startPlay(new PlayerThread(false, listener));
    }

    /**
     * A play while the sound plays is ignored. After stop() the stopped pass ends first, as every
     * pass uses the same stream and line.
     */
    private void startPlay(PlayerThread thread) {
        if (!isStopped)
            return;
        try {
            playerThread.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        isStopped = false;
        playerThread = thread;
        thread.start();
    }


    /**
     * This reports the flag, not the state of the data line.
     */
    public boolean isPlaying() {
        return !isStopped;
    }

    /**
     * This stops a continuously repeating sound.
     */
    public void stop() {
        // The flag is set before the line stops, so the pass ends and no further one starts.
        isStopped = true;
        sourceDataLine.stop();
    }

    // Inner class to play back the data from the audio stream.
    private class PlayerThread extends Thread {

        private final boolean repeat;
        private final OnPlayerListener listener;

        public PlayerThread(boolean repeat, OnPlayerListener listener){
            this.repeat = repeat;
            this.listener = listener;
        }

        public void run() {
            /* Repeat the sound file until the user calls stop() */
            while (!isStopped) {
                // Each pass reopens the stream and line, because the previous pass consumed the
                // stream and closed the line in its finally block.
                resetAudioStream();
                sourceDataLine.start();
                /* Keep looping until the input has nothing left. */
                int nBytesRead = 0;
                byte[] dataBuffer = new byte[EXTERNAL_BUFFER_SIZE];

                try {
                    // read returns -1 at end of stream, and stop() ends the loop too. A read of 0
                    // bytes keeps the loop going.
                    while (nBytesRead != -1 && !isStopped) {
                        nBytesRead = audioInputStream.read(dataBuffer, 0,
                                dataBuffer.length);

                        if (nBytesRead >= 0) {
                            System.out.println("Mp3Player bytes read: "+nBytesRead);
                            // write blocks until all nBytesRead bytes are queued on the line.
                            sourceDataLine.write(dataBuffer,
                                    0, nBytesRead);

                            try {
                                // An interrupt here escapes as a RuntimeException after the
                                // finally block closes the line, so onStop is not called.
                                Thread.sleep(400);
                            } catch (InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                    audioInputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    /* Release the data line. */
                    sourceDataLine.drain();
                    sourceDataLine.stop();
                    sourceDataLine.flush();
                    // A closed line cannot be restarted, so the next pass needs a fresh one from
                    // resetAudioStream.
                    sourceDataLine.close();
                }


                // Without repeat, one pass notifies the listener and sets isStopped, ending the
                // outer loop. With repeat, only stop() ends it.
                if (repeat == false) {
                    listener.onStop();
                    isStopped = true;
                }
            }  // whole file played
        } // run
    } // class PlayerThread
}
