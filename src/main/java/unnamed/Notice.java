/*
 * Plain data for a message with a link button and a skip button, their colors, display counters
 * and a version cap. Helpers stores it as JSON, and Config carries a list.
 */
package unnamed;

import java.io.Serializable;

public class Notice implements Serializable {

    public String messageText;
    public String messageColor;
    public String btnExternText;
    public String btnExternTextColor;
    public String btnExternColor;
    public String btnExternLink;
    public int id;
    public int times;
    public String btnSkipText;
    public String btnSkipTextColor;
    public String btnSkipColor;
    public boolean btnSkipEnable;
    public int versionCodeMax;
    public int timesCount;
    public String background;
    public String language;

}
