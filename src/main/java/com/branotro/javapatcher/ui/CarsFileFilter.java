package com.branotro.javapatcher.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.SAXParserFactory;

public class CarsFileFilter extends FileFilter
{
  @Override
  public boolean accept(File f)
  {
    // Plain folders are accepted so the chooser can walk down to the game; an application bundle
    // only when its Info.plist names the Cars id.
    if (!f.isDirectory())
      return false;
    if (!f.getName().endsWith(".app"))
      return true;

    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // The plist's DOCTYPE names a DTD on the web; it is not fetched.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      CarsPlistParser handler = new CarsPlistParser();
      factory.newSAXParser().parse(new File(f, "Contents/Info.plist"), handler);
      return handler.isCarsApp();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public String getDescription()
  {
    return "Cars application";
  }
}
