/*
 * Body of the search response. Its video list holds the raw rows that search() filters.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResult implements Serializable {

    public ArrayList<Music> video;

}
