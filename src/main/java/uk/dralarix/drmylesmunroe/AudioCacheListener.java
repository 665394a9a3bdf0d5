package uk.dralarix.drmylesmunroe;

/**
 * Marks a party of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheListener {
}
