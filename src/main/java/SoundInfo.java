/**
 * One sound of the /audio file, as AppTHQLoot.loadAudio reads it. The priority and preload flag it
 * reads are not kept: nothing asks for them, and which sounds are loaded is decided by the masks.
 */
class SoundInfo {
  private final int id;
  private final int channel;
  private final int volume;
  private final boolean looping;
  private final int dataIndex;
  private final int offset;

  SoundInfo(int id, int channel, int priority, int volume, boolean looping, boolean preload, int dataIndex, int offset) {
    this.id = id;
    this.channel = channel;
    this.volume = volume;
    this.looping = looping;
    this.dataIndex = dataIndex;
    this.offset = offset;
  }

  /**
   * SoundPlayerImpl.play takes the sound's bytes from AppTHQLoot.soundData at this index.
   */
  int getId() {
    return id;
  }

  int getIndex() {
    return getId();
  }

  // 0, 1 (music) or 2, the switch and volume (AppTHQLoot.channelEnabled, channelVolume) it goes by
  int getChannel() {
    return channel;
  }

  /**
   * Gives the channel, not whether the sound plays.
   */
  int getStatus() {
    return getChannel();
  }

  /**
   * Multiplied by the channel volume in SoundPlayerImpl.setVolume.
   */
  int getVolume() {
    return volume;
  }

  boolean isLooping() {
    return looping;
  }

  // the sound whose data this one plays, itself unless it shares another's
  int getDataIndex() {
    return dataIndex;
  }

  // where in /audio the int length before the data is
  int getOffset() {
    return offset;
  }
}
