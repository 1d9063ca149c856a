/**
 * The game's one sound player (AppTHQLoot.soundPlayers). It plays one sound at a time, and pauses
 * for two reasons, undone by resume in turn: its channel turned off (pause(false),
 * AppTHQLoot.setChannelEnabled) and the game suspended (pause(true)).
 */
abstract class SoundPlayer {
  // the bytes of the sound played; the loader sets it to null when it frees them
  public Object data;

  // Plays the sound from position (whole seconds, as getPosition gives it) at its own volume
  // times volume (a channel volume, AppTHQLoot.channelVolume).
  abstract void play(SoundInfo sound, int position, int volume);

  // True while a sound plays; a paused one counts only if countPaused is true.
  abstract boolean isActive(boolean countPaused);

  abstract void stop();

  abstract SoundInfo getSound();

  /**
   * Whole seconds into the sound, so play can take the value back and go on where it was.
   */
  abstract int getPosition();

  abstract void pause(boolean suspended);

  abstract void resume();

  /**
   * Forwards to isActive, with the same rule for paused sounds.
   */
  boolean isBusy(boolean countPaused) {
    return isActive(countPaused);
  }

  SoundInfo getResource() {
    return getSound();
  }
}
