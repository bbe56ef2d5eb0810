package com.branotro.javapatcher.ui;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CarsPlistParser extends DefaultHandler
{
  private boolean foundString = false;
  
  static final char[] compareString = "com.thq.cars".toCharArray();
  public void characters(char[] ch, int start, int length)
      throws SAXException
  {
    // A shorter chunk, or an empty one, can't hold the whole id
    if (length < compareString.length)
      return;
    // Don't overstep our boundaries
    for (int i = 0; i < compareString.length; ++i)
    {
      // Case-insensitive match of the whole id at the start of each text chunk; any matching chunk
      // sets the flag, which never resets.
      if (Character.toLowerCase(ch[start+i]) != compareString[i])
        return;
    }
    foundString = true;
  }
  
  public boolean isCarsApp()
  {
    return foundString;
  }
}
