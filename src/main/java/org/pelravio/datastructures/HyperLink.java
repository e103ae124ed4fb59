/*
 * Pairs a piece of display text with a URL string through plain getters and setters; neither value
 * is checked.
 */
package org.pelravio.datastructures;

/** An object which represents a link to a web page */
public class HyperLink
{

  private String displayText;
  private String url;

  public HyperLink(String displayText, String url)
  {
    init(displayText, url);
  }

  public String getDisplayText()
  {
    return displayText;
  }

  public String getURL()
  {
    return url;
  }

  public void setDisplayText(String displayText)
  {
    this.displayText = displayText;
  }

  public void setURL(String url)
  {
    this.url = url;
  }

  public void init(String displayText, String url)
  {
    setDisplayText(displayText);
    setURL(url);
  }

  /**
   * Produces a header line followed by one bracketed line for each value.
   */
  public String toString()
  {
    StringBuffer tokenStr = new StringBuffer("HyperLink:\n");
    tokenStr.append("displayText = [").append(getDisplayText()).append("]\n");
    tokenStr.append("URL = [").append(getURL()).append("]\n");
    return tokenStr.toString();
  }

} // end class HyperLink
