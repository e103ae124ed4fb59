/*
 * Accepts any directory, and any file whose name ends with one of the listed extensions. An empty
 * list accepts every file. The description defaults to a string from the core resources.
 */
package org.pelravio.datastructures;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.pelravio.util.ResourceUtilities;

public class GenericFileFilter
{
  private List fileExtensions = new ArrayList();
  public String description = ResourceUtilities.getResourceString("core","GenericFileFilter.DefaultDescription");

  public GenericFileFilter()
  {
  }

  public GenericFileFilter(String extension, String description)
  {
    addExtension(extension);
    setDescription(description);
  }

  public GenericFileFilter(List fileExtensions, String description)
  {
    setExtensions(fileExtensions);
    setDescription(description);
  }

  public String getDescription()
  {
    return description;
  }

  public void addExtension(String extension)
  {
    fileExtensions.add(extension);
  }

  public void setExtensions(List fileExtensions)
  {
    // The given list is kept, so later addExtension calls add to it.
    this.fileExtensions = fileExtensions;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean accept(File f)
  {
    if(f.isDirectory())
      return true;
    boolean matchesAtLeastOneExtension = false;
    if (fileExtensions.size() > 0) {
      for (int i = 0; i < fileExtensions.size(); i++) {
        // The match is a case-sensitive suffix test on the whole name: ".txt" accepts "notes.txt"
        // but not "notes.TXT".
        if(f.getName().endsWith((String)fileExtensions.get(i))) {
          matchesAtLeastOneExtension = true;
          break;
        }
      }
    }
    else
      matchesAtLeastOneExtension = true;
    return matchesAtLeastOneExtension;
  }

}
