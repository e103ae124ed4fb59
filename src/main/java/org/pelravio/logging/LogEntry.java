/*
 * Accessors for one logged event: thread, class, category, priority, time, message, and source
 * file, method and line number as text.
 */
package org.pelravio.logging;

import java.util.Date;

public interface LogEntry
{
    public String getThreadName();
  
    public String getClassName();

    public String getCategoryName();
  
    public String getPriorityLevel();
  
    public Date getTimeStamp();
  
  	public String getMessage();
  	
  
  	public String getFileName();

  	public String getMethodName();

  	public String getLineNumber();
 }
