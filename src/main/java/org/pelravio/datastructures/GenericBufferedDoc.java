/*
 * Keeps a Swing styled document as a bounded text buffer. writeLine splits incoming text into
 * lines, appends each one, and records a Position for it in lineOffsets. When more lines are
 * recorded than numOfBufferLines allows, the oldest lines are cut from the front using those
 * positions, which the document shifts as text is removed. Either limit can be switched off with
 * its marker value. init must run before any writing, because it creates the offset list and the
 * attribute set.
 */
package org.pelravio.datastructures;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;

import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.StringUtilities;

public class GenericBufferedDoc extends DefaultStyledDocument
{

  private static final int DEFAULT_NUM_BUFFER_LINES = 25;
  private static final int DEFAULT_CHARS_PER_LINES = 80;
  public static final int NO_MAX_LINES = -1;
  public static final int NO_LINE_WRAP = -2;
  private int numOfBufferLines;
  private int maxCharsPerLine;
  private List lineOffsets;
  private AttributeSet attributeSet;
  
  
  public GenericBufferedDoc()
  {
    init();
  }
  
  
  public GenericBufferedDoc(int numOfBufferedLines, int maxCharsPerLine)
  {
    init(numOfBufferedLines, maxCharsPerLine);
  }
  
  
  public static GenericBufferedDoc getUnbufferedDocument()
  {
    GenericBufferedDoc unbufferedDoc =
      new GenericBufferedDoc(NO_MAX_LINES, NO_LINE_WRAP);
    return unbufferedDoc;
  }
  
  
  public String getText() throws WrappedException
  {
    try {
      return getText(0, getLength());
    }
    catch (Exception e) {
      throw new WrappedException("GenericBufferedDoc.UnableToGetText", e);
    }
  }
  
  
  public void setNoBuffering()
  {
    setNumOfBuffered(NO_MAX_LINES);
  }
  
  
  public void setNoLineWrap()
  {
    setMaxCharsPerLine(NO_LINE_WRAP);
  }
  
  
  public void setNumOfBuffered(int numOfBufferLines)
  {
    this.numOfBufferLines = numOfBufferLines;
  }
  
  
  public void setMaxCharsPerLine(int maxCharsPerLine)
  {
    this.maxCharsPerLine = maxCharsPerLine;
  }
  
  
  /**
   * The text is split on newlines first, and then each piece is wrapped to maxCharsPerLine. With
   * NO_LINE_WRAP, each piece is kept whole and gets a newline appended, so the result is one entry
   * per document line.
   */
  public List chop(String rawLine)
  {
    List choppedByNewLineStrs = StringUtilities.chopNewLines(rawLine);
    List finalLines = new ArrayList();
    for (int i = 0; i < choppedByNewLineStrs.size(); i++) {
      List maxLines;
      if (maxCharsPerLine == NO_LINE_WRAP) {
        maxLines = new ArrayList();
        maxLines.add((String)choppedByNewLineStrs.get(i) + "\n");
      }
      else
        maxLines = StringUtilities.chopIntoMaxLines((String)choppedByNewLineStrs.get(i),
                                                    maxCharsPerLine);
      for (int lineIndex = 0; lineIndex < maxLines.size(); lineIndex++)
        finalLines.add(maxLines.get(lineIndex));
    }
    return finalLines;
  }
 
 
  public void writeLine(String line) throws WrappedException
  {
    try {
      List linesToAdd = chop(line);
      for (int i = 0; i < linesToAdd.size(); i++) {
        // The position sits on the last character present before this line is added. Text appended
        // later lies after it, so the position stays put until earlier text is removed.
        Position tmpPosition = createPosition(getLength()-1);
        lineOffsets.add(tmpPosition);
        line = (String)linesToAdd.get(i);
        insertString(getLength(), line, attributeSet);
      }
      
      // Trimming happens only after all the pieces are written. With 25 lines allowed and 27
      // recorded, the two oldest lines are removed.
      if (numOfBufferLines != NO_MAX_LINES) {
        int numOfLinesToRemove = lineOffsets.size() - numOfBufferLines;
        if ( numOfLinesToRemove > 0)
          removeLines(numOfLinesToRemove);
      }
    }
    catch (Exception e) {
      throw new WrappedException("GenericBufferedDoc.ProblemWritingLine", e);
    }
  }


  public void removeLines(int numOfLinesToRemove) throws WrappedException
  {
    try {
      // Each pass deletes from the first recorded position through the character at the second,
      // inclusive; positions 4 and 9 give a length of 6. A pass acts only while two positions
      // remain, so the last recorded position is never removed and any surplus passes do nothing.
      for (int i = 0; i < numOfLinesToRemove; i++) {
        //need one extra set of offsets, because you also want to remove the newline
        //this is  ok, because there will be a bogus one at the end anyway
        if (lineOffsets.size() >= 2) {
          int removeStartIndex = ((Position)(lineOffsets.get(0))).getOffset();
          int nextStartIndex = ((Position)(lineOffsets.get(1))).getOffset() + 1;
          int removeLength = nextStartIndex - removeStartIndex;
          remove(removeStartIndex, removeLength);
          lineOffsets.remove(0);
        }
      }
    }
    catch (Exception e) {
      throw new WrappedException("GenericBufferedDoc.ProblemRemovingLines", e);
    }

  }
 
 
  /**
   * The text and the recorded positions are dropped together, so the line count used for trimming
   * starts again from zero.
   */
  public void clear() throws WrappedException
  {
    try {
      remove(0, getLength());
      lineOffsets.clear();
    }
    catch (Exception e) {
      throw new WrappedException("GenericBufferedDoc.ProblemClearingText", e);
    }
  }


  /**
   * The new text goes through writeLine, so it is split, wrapped and trimmed like any other
   * output.
   */
  public void setText(String rawText) throws WrappedException
  {
    clear();
    writeLine(rawText);
  }

  
  //default initializations
  public void init()
  {
    setNumOfBuffered(DEFAULT_NUM_BUFFER_LINES);
    setMaxCharsPerLine(DEFAULT_CHARS_PER_LINES);
    init(DEFAULT_NUM_BUFFER_LINES, DEFAULT_CHARS_PER_LINES);
  }
 
 
  /**
   * This must run before writeLine or clear, since both use the offset list created here. Calling
   * it again drops the recorded positions but leaves the document text in place.
   */
  public void init(int numOfBufferedLines, int maxCharsPerLine)
  {
    setNumOfBuffered(numOfBufferedLines);
    setMaxCharsPerLine(maxCharsPerLine);
    lineOffsets = new ArrayList();
    attributeSet = new SimpleAttributeSet();
  }

 


} // end class GenericBufferedDoc
