import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Simple music manager for playing MIDI tracks.
 * <p>
 * Tracks are played via JavaME Player API, using data from sounds/ folder.
 * Music can be disabled globally by setting musicDisabled to a non-zero value.
 */
public final class MusicPlayer {

    // Names of MIDI files (without extension)
    private static String[] soundFiles = {"rank001", "rank002", "rank003", "win", "fail", "hit"};

    // MIME types for Player creation
    private static String[] mimeTypes = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};

    private static Player player;
    /** Global toggle to disable music (non-zero = off) */
    public static int musicDisabled = 0;

    /**
     * Loads and plays the specified track.
     *
     * @param track index 0..5 corresponding to soundFiles; the first three loop
     */
    public static void playMusic(int track) {
        // Any previous player is stopped and closed first, so at most one track plays at a time,
        // even when music is disabled.
        stopMusic();

        if (musicDisabled == 0) {
            InputStream is = "".getClass().getResourceAsStream("/sounds/" + soundFiles[track] + ".mid");
            player = null;
            try {
                player = Manager.createPlayer(is, mimeTypes[track]);
                player.realize();
                player.prefetch();
                if (track < 3) {
                    // A loop count of -1 repeats without end, so only tracks 0..2 loop; win, fail
                    // and hit play once.
                    player.setLoopCount(-1);
                }
            } catch (MediaException e) {
                e.printStackTrace();
                System.out.println("initMusic MediaException :" + track);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("initMusic IOException :" + track);
            }
            // If creation or prefetch failed, player may be null or only partly set up. The null
            // check keeps start from being called on nothing.
            if (player != null && player.getState() != Player.STARTED) {
                try {
                    player.start();
                } catch (MediaException e) {
                    e.printStackTrace();
                    System.out.println("playmusic MediaException :" + track);
                }
            }
        }
    }

    /**
     * Stops playback and cleans up the player.
     */
    public static final void stopMusic() {
        // Calling it twice, or before any track was played, returns at once without touching the
        // player.
        if ((player == null) || (player.getState() == Player.CLOSED)) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (MediaException e) {
            e.printStackTrace();
            System.out.println("stopAllMusic MediaException");
            // After a failed stop, deallocate and close are skipped, so the player stays open and
            // can be stopped again next time.
            return;
        }
    }
}
