import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a sound's bytes from AppTHQLoot.soundData through the phone's media player: WAV data
 * (it starts with "RIFF") as audio/x-wav, any other as MIDI. Where the phone has no sound, or
 * cannot play the data, the sound is dropped quietly and the game goes on.
 */
class SoundPlayerImpl extends SoundPlayer implements PlayerListener {
  private Player player;
  private SoundInfo sound;
  // true from play until the sound ends or is stopped; a looping one does not end
  private boolean playing;
  private boolean muted;
  private boolean suspended;
  // when the sound last started to play, in system time
  private long startTime;

  void play(SoundInfo sound, int position, int volume) {
    // stop closes the last player and clears muted but not suspended, so a sound started while the
    // game is suspended still waits.
    stop();
    this.sound = sound;
    data = AppTHQLoot.soundData[sound.getId()];
    try {
      byte[] bytes = (byte[]) data;
      // Null data or an empty array fails here and, like any media error, drops the sound through
      // the catch.
      player = Manager.createPlayer(new ByteArrayInputStream(bytes), bytes[0] == 'R' ? "audio/x-wav" : "audio/midi");
      player.addPlayerListener(this);
      player.realize();
      if (sound.isLooping()) {
        player.setLoopCount(-1);
      }
      player.prefetch();
      // Seconds to microseconds: position 3 is 3,000,000.
      player.setMediaTime(position * 1000000L);
      setVolume(volume);
      playing = true;
      // While the game is suspended the sound waits for resume.
      if (!suspended) {
        start();
      }
    } catch (Exception e) {
      stop();
    }
  }

  private void setVolume(int volume) {
    if (player != null) {
      try {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
          // VolumeControl takes 0 to 100 and clamps the rest; a sound volume of 10 on channel
          // volume 5 gives 50.
          control.setLevel(sound.getVolume() * volume);
        }
      } catch (Exception e) {}
    }
  }

  boolean isActive(boolean countPaused) {
    // MicroEmulator's MIDI player, where the machine has no sound device, neither plays nor ends:
    // a one-shot sound still at media time 0 a second after it started is taken as ended.
    if (playing && !muted && !suspended && !sound.isLooping() && player.getMediaTime() == 0
        && System.currentTimeMillis() - startTime > 1000) {
      playing = false;
    }
    return playing && (countPaused || !muted && !suspended);
  }

  void stop() {
    if (player != null) {
      try {
        player.close();
      } catch (Exception e) {}
    }
    player = null;
    sound = null;
    playing = false;
    muted = false;
  }

  SoundInfo getSound() {
    return sound;
  }

  // Whole seconds played, at most 127, as a sound command holds it in 7 bits.
  int getPosition() {
    if (player == null) {
      return 0;
    }
    return Math.min((int) (player.getMediaTime() / 1000000L), 127);
  }

  void pause(boolean suspended) {
    if (suspended) {
      this.suspended = true;
    } else {
      muted = true;
    }
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {}
    }
  }

  // Undoes the latest pause: the game coming back from suspension, or else the channel turned on.
  void resume() {
    // After both kinds of pause, the first resume ends the suspension and the next one turns the
    // channel back on.
    if (suspended) {
      suspended = false;
    } else {
      muted = false;
    }
    if (playing && !suspended && !muted) {
      try {
        start();
      } catch (Exception e) {
        stop();
      }
    }
  }

  private void start() throws MediaException {
    player.start();
    // Taken at every start, so the one-second check in isActive counts from the latest start or
    // resume.
    startTime = System.currentTimeMillis();
  }

  public void playerUpdate(Player p, String event, Object eventData) {
    // p == player drops events from players closed before; sound is read once, as stop may set it
    // to null meanwhile.
    SoundInfo current = sound;
    if (p == player && END_OF_MEDIA.equals(event) && current != null && !current.isLooping()) {
      playing = false;
    }
  }
}
