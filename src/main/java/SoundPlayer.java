/*
 * Plays one of six sound resources through the MIDP media API on background threads. play stores
 * the sound and loop flag in static fields and starts a thread that loads and starts a Player,
 * unless an earlier play thread is still alive. stop starts a thread that waits for that play
 * thread, then stops and deallocates the player. status is 400 while a play request runs and 200
 * after a failure or release.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public static final String[] soundFiles;
    public static int status;
    private static Object lock;
    public static Thread playThread;
    public static Thread releaseThread;
    public static int defaultVolume;
    public static boolean loop;
    public static int resId;
    /**
     * One Player at a time. loadSound closes the previous one before creating the next.
     */
    private Player player;

    public final void play(final int res, final boolean doLoop) {
        // A request made while a previous one is still loading or starting is dropped, not queued.
        if (SoundPlayer.playThread != null && SoundPlayer.playThread.isAlive()) {
            return;
        }
        SoundPlayer.resId = res;
        SoundPlayer.loop = doLoop;
        (SoundPlayer.playThread = new Thread() {
            public final void run() {
                SoundPlayer.status = 400;
                loadSound(SoundPlayer.resId);
                if (SoundPlayer.status == 200) {
                    return;
                }
                startPlayback(SoundPlayer.resId, SoundPlayer.loop);
            }
        }).start();
    }

    public final void stop() {
        // Only one release runs at a time, so a second stop while the first is waiting is ignored.
        if (SoundPlayer.releaseThread != null && SoundPlayer.releaseThread.isAlive()) {
            return;
        }
        final Thread playing = SoundPlayer.playThread;
        (SoundPlayer.releaseThread = new Thread() {
            public final void run() {
                // A sound still loading or starting is released once its play thread is done.
                try {
                    playing.join();
                }
                catch (Exception ex) {}
                release();
            }
        }).start();
    }

    private void loadSound(final int res) {
        final String sAMRType = "audio/amr";
        final String sMIDIType = "audio/midi";
        InputStream stream = null;
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println(">>> getSound");
            // The text after the slash and digit picks the type. For example, /3.amr gives amr and
            // so AMR, and /1.mid gives mid and so MIDI.
            final String sFinalFileType = (SoundPlayer.soundFiles[res].substring(3).compareTo("amr") == 0) ? sAMRType : sMIDIType;
            // Resources are looked up through the class of a plain Object, so the paths are
            // absolute from the archive root.
            stream = SoundPlayer.lock.getClass().getResourceAsStream(SoundPlayer.soundFiles[res]);
            System.out.println("stream = " + stream);
            this.player = Manager.createPlayer(stream, sFinalFileType);
            this.player.realize();
        }
        catch (Exception e) {
            // Status 200 makes the play thread return without starting playback.
            SoundPlayer.status = 200;
            System.out.println("!!!!!! getSound() -> " + e);
        }
        if (this.player == null) {
            SoundPlayer.status = 200;
        }
    }

    private void startPlayback(final int res, final boolean doLoop) {
        System.out.println(">>> res = " + res);
        try {
            if (this.player != null) {
                this.player.stop();
                // A loop count of -1 repeats without end, and 1 plays once.
                this.player.setLoopCount(doLoop ? -1 : 1);
                this.player.start();
            }
        }
        catch (Exception e) {
            SoundPlayer.status = 200;
            System.out.println("!!!!!! _play -> " + e);
        }
    }

    private void release() {
        SoundPlayer.status = 200;
        try {
            this.player.stop();
            this.player.deallocate();
        }
        catch (Exception ex) {}
    }

    static {
        soundFiles = new String[] { "/1.mid", "/3.amr", "/4.amr", "/5.amr", "/6.amr", "/7.mid" };
        SoundPlayer.status = 200;
        SoundPlayer.lock = new Object();
        SoundPlayer.playThread = null;
        SoundPlayer.releaseThread = null;
        SoundPlayer.defaultVolume = 100;
    }
}
