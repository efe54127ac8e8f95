/*
 * Process-wide static state. Each launch overwrites all three fields, and videoCount has to be set
 * together with videoPaths.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The playlist that the background service walks: the paths, their number, and the entry that
 * playback starts from. ALPHA_VideoPlayActivity fills it.
 */
public class VideoPlaylist {
    public static ArrayList<String> videoPaths = new ArrayList<>();
    public static int videoCount;
    public static int selectedIndex;
}
