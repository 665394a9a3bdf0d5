package uk.dralarix.drmylesmunroe;

/**
 * How the player gets its audio: STREAM plays from the network (or the cache).
 */
public enum PlayerType {
  STREAM
}
