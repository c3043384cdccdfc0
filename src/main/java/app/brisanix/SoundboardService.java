package app.brisanix;

/**
 * The player service the activities bind and start, with action
 * xq55.brisanix.soundboard.action.START.
 */
public class SoundboardService extends AudioService {
}
