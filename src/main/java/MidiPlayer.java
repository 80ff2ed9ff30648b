/*
 * Plays one MIDI track at a time through a single JSR-135 Player. loadTrack builds and prefetches
 * a player for track N from /N.mid, and play, stopPlayback, rewind and setVolume then act on that
 * player. currentTrack remembers the loaded number so it is not reloaded, and close releases the
 * player. Player errors are swallowed, so calls made while no player exists do nothing, except
 * rewind, which prints the exception message.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   private VolumeControl volumeControl;
   private Player player;
   private InputStream midiStream;
   /**
    * -1 until a track loads; close leaves it unchanged, so asking for the same number after close
    * returns false.
    */
   public int currentTrack = -1;

   public final void stopPlayback() {
      try {
         // 400: STARTED
         if (this.player != null && this.player.getState() == 400) {
            this.player.stop();
         }
      } catch (Exception e) {
      }

   }

   public final void rewind() {
      try {
         this.player.setMediaTime(0L);
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }
   }

   public final void play(int loopCount) {
      // Does nothing if the player is already started; otherwise it is realized and prefetched as
      // needed before start.
      if (this.player != null && this.player.getState() != 400) {
         try {
            // 100: UNREALIZED, 200: REALIZED
            if (this.player.getState() == 100) {
               this.player.realize();
            }

            if (this.player.getState() == 200) {
               this.player.prefetch();
            }

            // A loop count of 0 keeps the current count, since JSR-135 rejects 0.
            if (loopCount != 0) {
               this.player.setLoopCount(loopCount);
            }

            this.player.start();
         } catch (Exception e) {
         }

      }
   }

   public final void setVolume(int volume) {
      try {
         if (this.volumeControl != null) {
            // Level is volume times 9, so inputs 0 to 11 map to 0 to 99 within the 0 to 100 range.
            this.volumeControl.setLevel(volume * 9);
         }
      } catch (Exception e) {
      }

   }

   public final void close() {
      if (this.player != null) {
         // 300: PREFETCHED
         if (this.player.getState() == 300) {
            this.player.deallocate();
         }

         if (this.player.getState() == 100) {
            this.player.deallocate();
         }

         this.player.close();
         this.player = null;
         this.midiStream = null;
         System.gc();
      }
   }

   public final boolean loadTrack(int track) {
      // Returns false for the already loaded track or on any failure, and true once the new player
      // is prefetched.
      if (track == this.currentTrack) {
         return false;
      } else {
         try {
            // A started player is stopped and deallocated, and the old player closed, before it is
            // replaced.
            if (this.player != null && this.player.getState() == 400) {
               this.player.stop();
               this.player.deallocate();
            }
            this.close();

            StringBuffer path = new StringBuffer("/");
            // Track 3 gives the path /3.mid.
            this.midiStream = MIDPHelper.l(path.append(track).append(".mid").toString());
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            if (this.player.getState() == 100) {
               this.player.realize();
            }

            if (this.player.getState() == 200) {
               this.player.prefetch();
            }

            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.currentTrack = track;
            this.midiStream = null;
            System.gc();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }
}
