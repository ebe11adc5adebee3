/*
 * Keeps a table of named sounds and one current Player. register stores a sound's source and loop
 * settings; play closes the current player and loads a fresh one through loadPlayer when the name
 * changes or the old player is gone, and otherwise leaves it running. The static volume index is
 * applied to every new player and, through setVolume, to the current one.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
    // Simple Sound Player that plays one piece of audio at a time.
    // Sounds can be Strings (Filename if they are from JAR)
    // or ByteArrayInputStreams. It has its own stop() and play() methods.

    static byte soundMode = 1;
    /**
     * Maps volume index to VolumeControl level: index 2, the default, gives 48; index 3 gives 127.
     */
    static byte[] volumeLevels = new byte[] { 0, 16, 48, 127 };
    static byte volume = 2;

    Hashtable sounds = new Hashtable();
    /**
     * Empty means nothing is current, so any name counts as a change in play.
     */
    String currentName = "";
    Player currentPlayer;
    boolean looping = true;
    static String status = "";

    public final void stopAll() {
        Enumeration e = sounds.keys();
        while (e.hasMoreElements()) {
            try {
                // Each registered entry is {file or stream, MIME type, Boolean loops, Integer loop
                // count, Player}; loadPlayer fills slot 4 with the last player of that sound.
                Object[] vars = (Object[]) sounds.get(e.nextElement());
                Player p = (Player) vars[4];

                // Entries whose player slot is still null throw here and are skipped;
                // currentPlayer is not cleared.
                p.stop();
                p.deallocate();
                p.close();
            } catch (Exception ex) {}
        }
    }

    public final void register(String name, String file, String type, boolean loops, int count) {
        Object[] vars = {
            file, type, new Boolean(loops), new Integer(count), null
        };
        sounds.put(name, vars);
    }

    public final void play(String name) {
        if (soundMode == 1) {
            System.out.println("Sound on "  + currentName + " player " + currentPlayer + " name " + name);
            // A new name always replaces the player, even while the old one is still playing.
            if (!(currentName.equals(name))) {
                try  {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                        currentPlayer.close();
                        System.gc();
                    }
                    // If loadPlayer returns null, currentName is already set when setMediaTime
                    // throws, but currentPlayer is null, so the next play of that name retries.
                    Player player = loadPlayer(name);
                    currentName = name;
                    currentPlayer = player;
                    player.setMediaTime(0);
                    currentPlayer.start();
                } catch (Exception e) {
                    System.err.println("play (stop) " + e);
                }
            } else {
                // Same name: restarted only when no player exists or it was closed; a running or
                // finished one is left alone.
                if (currentPlayer == null || currentPlayer.getState() == Player.CLOSED) {
                    try  {
                        if (currentPlayer != null) {
                            currentPlayer.stop();
                            currentPlayer.deallocate();
                            currentPlayer.close();
                            System.gc();
                        }
                        Player player = loadPlayer(name);
                        currentName = name;
                        currentPlayer = player;
                        player.setMediaTime(0);
                        currentPlayer.start();
                    } catch (Exception e) {
                        System.err.println("play (stop) " + e);
                    }
                }
            }
        }
    }

    public final void setVolume(byte vol) {
        volume = vol;
        // The index is kept even when 0, so players loaded later start at level 0.
        if (vol == 0) {
            stop();
        } else if (currentPlayer != null) {
            if (vol >= 0) {
                try {
                    VolumeControl control = (VolumeControl) currentPlayer.getControl("VolumeControl");
                    control.setLevel(volumeLevels[vol]);
                } catch (Exception e) {}
            }
        }
    }

    public final Player loadPlayer(String name) {
        Player p = null;
        try {
            Object[] vars = (Object[]) sounds.get(name);
            ByteArrayInputStream bais = null;
            InputStream is;
            // Strings are resource paths such as "/t1" read from the JAR; any other source must be
            // a ByteArrayInputStream.
            if (vars[0] instanceof String) {
                is = "a".getClass().getResourceAsStream((String) vars[0]);
            } else {
                bais = (ByteArrayInputStream) vars[0];
                is = bais;
            }
            p = Manager.createPlayer(is, (String) vars[1]);
            // Stored before realize so stopAll can reach it; if a later step throws, the player is
            // closed and null returned. An unregistered name also returns null.
            vars[4] = p;
            p.realize();
            p.prefetch();
            looping = ((Boolean) vars[2]).booleanValue();
            p.setLoopCount(((Integer) vars[3]).intValue());

            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            control.setLevel(volumeLevels[volume]);
        } catch (Exception e) {
            System.err.println(name + "Add Sound " + e);
            if (p != null) {
                p.close();
                p = null;
            }
        }
        return p;
    }

    public final void stop() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
                // Clearing the name makes the next play of any sound load a new player.
                currentName = "";
            } catch (Exception e) {
                System.err.println("stop " + e);
            }
        }
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        // Only deviceUnavailable is handled; it sets looping back to true.
        if (event.equals("deviceUnavailable")) {
            try {
                looping = true;
            } catch (Exception e) {}
        }
    }
}
