/*
 * Track row shared by search, top list and folder scan. stateDownloading means 0 idle, 1
 * downloading, 2 failed, 3 on disk.
 */
package unnamed;

import java.io.Serializable;

public class Music implements Serializable {
    public String id;
    public String title;
    public String duration;
    public int downloadPercentaje;
    public int stateDownloading;
    public String url;
    public String encrypted_id;
    public int statePlaying;
}
