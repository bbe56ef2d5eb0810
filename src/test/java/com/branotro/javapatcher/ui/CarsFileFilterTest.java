/*
 * Checks the chooser's filter against bundles built in a temporary folder: a bundle passes only
 * when its Info.plist carries the game's full identifier, any other directory passes, and a
 * regular file is refused. The bundle helper builds the on-disk layout the filter reads, and
 * PatcherWindowTest reuses it to make a game bundle for copying.
 */
package com.branotro.javapatcher.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarsFileFilterTest
{
  /**
   * JUnit makes a fresh folder for each test and deletes it afterwards, so the bundle names here
   * never collide with other tests.
   */
  @TempDir
  File dir;

  /**
   * Makes an application bundle with an empty Contents/MacOS and, unless id is null, an Info.plist
   * that starts with Apple's DOCTYPE line.
   */
  static File bundle(File parent, String name, String id) throws IOException
  {
    File app = new File(parent, name);
    new File(app, "Contents/MacOS").mkdirs();
    if (id != null)
      Files.writeString(new File(app, "Contents/Info.plist").toPath(),
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
          + "<plist version=\"1.0\">\n<dict>\n\t<key>CFBundleIdentifier</key>\n\t<string>" + id
          + "</string>\n</dict>\n</plist>\n");
    return app;
  }

  @Test
  void acceptsOnlyTheGameAmongBundlesAndAnyPlainFolder() throws IOException
  {
    CarsFileFilter filter = new CarsFileFilter();
    assertTrue(filter.accept(bundle(dir, "Cars.app", "com.thq.cars")));
    assertFalse(filter.accept(bundle(dir, "Other.app", "com.example.other")));
    // An identifier that is only the first part of the game's id is refused as well.
    assertFalse(filter.accept(bundle(dir, "Short.app", "com")));
    // With no Info.plist the parse throws, and the filter's catch turns that into false.
    assertFalse(filter.accept(bundle(dir, "NoPlist.app", null)));
    // The Contents folder inside a bundle lacks the .app suffix, so it passes as a plain folder
    // even without a plist.
    assertTrue(filter.accept(new File(dir, "NoPlist.app/Contents")));
    File plain = new File(dir, "readme.txt");
    plain.createNewFile();
    assertFalse(filter.accept(plain));
  }
}
