/*
 * Loads MIDI tracks from /music/<number>.mid through the Mobile Media API, keeping at most one
 * Player open. playTrack only creates and prefetches the player and sets its volume, so start must
 * be called afterwards for it to play. stop closes and clears the player, which makes the next
 * playTrack reload even the same track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
   private VolumeControl volumeControl;
   
   /**
    * current is the loaded track number, -1 before the first load. volume is the VolumeControl
    * level on its 0 to 100 scale.
    */
   byte current, volume;
   
   Player player;
   
   public MidiPlayer(final GameCanvas canvas) {
       current = -1;
       volume = 30;
   }
   
   /**
    * Closes any previous player before creating the next, so two are never open together. Errors
    * are printed, and the player is returned, possibly null.
    */
   private Player loadTrack(final int trackNumber, final int unused) {
       try {
           final String[] contentTypes = { "audio/midi", "audio/x-wav" };
           final InputStream resourceAsStream = this.getClass().getResourceAsStream("/music/" + trackNumber + ".mid");
           if (player != null) {
               player.close();
           }
           player = null;
           // The field is cleared first, so if createPlayer throws it stays null and the next
           // playTrack retries.
           player = Manager.createPlayer(resourceAsStream, contentTypes[0]);
           player.prefetch();
           volumeControl = null;
           final int volumeLevel = volume;
           if (null == volumeControl) {
               volumeControl = (VolumeControl)player.getControl("VolumeControl");
           }
           // If no VolumeControl is offered, this throws and is caught, leaving the player loaded
           // at its default volume.
           volumeControl.setLevel(volumeLevel);
       }
       catch (Exception ex) {
           ex.printStackTrace();
       }
       return player;
   }
   
   /**
    * Reloads only when the track number changes, the force flag is set or stop closed the player,
    * so repeated calls don't restart music.
    */
   final boolean playTrack(final int trackNumber, final int playCount, final boolean force) {
       try {
           // With track 3 loaded, playTrack(3, n, false) changes nothing, while track 4 or force
           // reloads. Load errors are caught in loadTrack, so true is returned even then.
           if (current != (byte)trackNumber || force || player == null) {
               this.playCount = (byte)playCount;
               track = (byte)trackNumber;
               current = track;
               this.loadTrack(track, 0);
           }
       }
       catch (Exception ex) {
           return false;
       }
       return true;
   }
   
   /**
    * With no player loaded, the resulting exception is printed rather than raised.
    */
   final void start() {
       try {
           player.start();
       }
       catch (Exception ex) {
           ex.printStackTrace();
       }
   }
   
   /**
    * Returns false on every path.
    */
   final boolean stop() {
       try {
           if (player != null) {
               player.close();
               player = null;
           }
           return false;
       }
       catch (Exception ex) {
           ex.printStackTrace();
           return false;
       }
   }
   
   byte track;
   
   byte playCount;
   
   byte[] trackLoops = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
}
