/*
 * Callback that gets a whole-number download percentage together with the track it belongs to.
 */
package unnamed;

public interface DownloadProgressListener {
    void onDownloadProgress(int percent, Music music);
}
