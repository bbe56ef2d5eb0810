/*
 * Drives the real patcher window through its Swing components: start opens it once through main,
 * and the tests find buttons, the path field and dialogs by walking component trees. All tests
 * share that one window, so the order annotation forces the startup check to run first, before
 * others type into the field. Presses that open modal dialogs are queued with invokeLater so the
 * test thread can poll for the dialog and answer it. How the program ends is checked in child JVMs
 * that run this class's main.
 */
package com.branotro.javapatcher.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PatcherWindowTest
{
  static PatcherWindow window;

  @TempDir
  File dir;

  @BeforeAll
  static void start()
  {
    PatcherWindow.main(new String[0]);
    // Takes the PatcherWindow among all frames the JVM has made; if several are listed, the last
    // one wins.
    for (Frame f : Frame.getFrames())
      if (f instanceof PatcherWindow)
        window = (PatcherWindow)f;
  }

  /** The first component of type c below root that matches p, or null. */
  static <T> T find(Container root, Class<T> c, Predicate<T> p)
  {
    // Depth-first: each child is tested before its own children are searched, so a match in an
    // earlier branch wins over one in a later branch.
    for (Component child : root.getComponents())
    {
      if (c.isInstance(child) && p.test(c.cast(child)))
        return c.cast(child);
      if (child instanceof Container)
      {
        T found = find((Container)child, c, p);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  static JButton button(String text)
  {
    return find(window, JButton.class, b -> b.getText().equals(text));
  }

  static JTextField field()
  {
    // The first text field in depth-first order is taken as the path field.
    return find(window, JTextField.class, t -> true);
  }

  static void type(String text) throws Exception
  {
    // invokeAndWait returns only after the text is set on the event thread, so a check of the
    // Patch button right after sees the new text.
    SwingUtilities.invokeAndWait(() -> field().setText(text));
  }

  /** Waits for a dialog, other than the main window, that shows a component of type c. */
  static <T> T dialogShowing(Class<T> c) throws InterruptedException
  {
    // Up to 100 rounds with a 100 ms sleep, about ten seconds, before giving up with null.
    for (int tries = 0; tries < 100; ++tries)
    {
      for (Window w : Window.getWindows())
      {
        // The main window is skipped so its own components never match, and hidden windows left
        // over from closed dialogs are skipped too.
        T found = w != window && w.isShowing() ? find(w, c, x -> true) : null;
        if (found != null)
          return found;
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** Answers the message or question that shows, and returns its message. */
  static String answer(Object value) throws Exception
  {
    JOptionPane pane = dialogShowing(JOptionPane.class);
    assertNotNull(pane);
    // Setting the value closes the option pane's dialog as pressing a button would; the sleep
    // gives the window's action time to go on, for example to its next dialog.
    SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    Thread.sleep(300);
    return (String)pane.getMessage();
  }

  /** Run in a JVM of its own: starts the program, then presses Cancel or closes the window. */
  public static void main(String[] args) throws Exception
  {
    start();
    SwingUtilities.invokeAndWait(() ->
    {
      // args[0] must be given: "Cancel" clicks the button, any other word sends a window-closing
      // event.
      if (args[0].equals("Cancel"))
        button("Cancel").doClick();
      else
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    });
    // Reached only if the window did not end the JVM itself; status 1 then fails the parent test,
    // which expects 0.
    System.exit(1);
  }

  @Test
  void cancelOrClosingTheWindowEndsTheProgram() throws Exception
  {
    for (String how : new String[] { "Cancel", "close" })
    {
      // Starts a child JVM from the same Java home and class path that runs this class's main with
      // one way of ending.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), PatcherWindowTest.class.getName(), how).inheritIO().start();
      // waitFor gives false if the child is still running after 30 seconds.
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
    }
  }

  @Test
  @Order(1)
  void startOpensTheCentredFixedWindowWithPatchDisabled() throws Exception
  {
    assertNotNull(window);
    assertTrue(window.isShowing());
    assertEquals("Cars Intel Updater", window.getTitle());
    assertFalse(window.isResizable());
    Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    // The window's own bounds can be stale without a window manager, so the screen is read: the
    // top left corner of a centred window shows the panel's colour.
    Robot robot = new Robot();
    Color panel = window.getContentPane().getBackground();
    // One pixel inside the top left corner of a centred window, e.g. screen 1920 wide and window
    // 400 wide gives x = 760 + 1 = 761.
    int x = (r.width - window.getWidth()) / 2 + 1, y = (r.height - window.getHeight()) / 2 + 1;
    // Retries for about two seconds while the window is still being painted.
    for (int tries = 0; tries < 20 && !robot.getPixelColor(x, y).equals(panel); ++tries)
      Thread.sleep(100);
    assertEquals(panel, robot.getPixelColor(x, y));
    assertEquals("", field().getText());
    assertFalse(button("Patch").isEnabled());
  }

  @Test
  void typingEnablesPatchOnlyForExistingPaths() throws Exception
  {
    type(dir.getPath());
    assertTrue(button("Patch").isEnabled());
    type(dir.getPath() + "/missing");
    assertFalse(button("Patch").isEnabled());
  }

  @Test
  void browseOpensAtTheTypedFolderAndFillsInTheChosenFile() throws Exception
  {
    File chosen = new File(dir, "chosen");
    chosen.createNewFile();
    type(dir.getPath());
    // invokeLater because the chooser is modal and would block the test thread until closed.
    SwingUtilities.invokeLater(() -> button("Browse...").doClick());
    JFileChooser chooser = dialogShowing(JFileChooser.class);
    assertNotNull(chooser);
    // Both sides are made canonical because the temporary path can pass through symbolic links.
    assertEquals(dir.getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
    assertTrue(Arrays.stream(chooser.getChoosableFileFilters()).anyMatch(f -> f instanceof CarsFileFilter));
    // A missing path typed while the chooser is open shows that approving replaces the text and
    // that Patch is enabled by the chosen file.
    type(dir.getPath() + "/missing");
    SwingUtilities.invokeAndWait(() ->
    {
      chooser.setSelectedFile(chosen);
      chooser.approveSelection();
    });
    Thread.sleep(300);
    assertEquals(chosen.getAbsolutePath(), field().getText());
    assertTrue(button("Patch").isEnabled());
  }

  @Test
  void patchCopiesTheUpdatedFilesIntoTheGameBundle() throws IOException
  {
    File app = CarsFileFilterTest.bundle(dir, "Cars.app", "com.thq.cars");
    File macOs = new File(app, "Contents/MacOS");
    // A longer existing Cars file must be fully replaced: the byte comparison below would fail if
    // any of its old bytes were left.
    Files.writeString(new File(macOs, "Cars").toPath(), "an old executable longer than its stand-in ".repeat(10));
    assertTrue(window.copyFile("libBinkMachOx86.dylib", app + "/Contents/MacOS/libBinkMachOx86.dylib"));
    assertTrue(window.copyFile("Cars", app + "/Contents/MacOS/Cars"));
    for (String name : new String[] { "libBinkMachOx86.dylib", "Cars" })
      assertArrayEquals(PatcherWindow.class.getResourceAsStream(name).readAllBytes(),
          Files.readAllBytes(new File(macOs, name).toPath()));
  }

  @Test
  void copyFailsForAMissingResourceOrTarget()
  {
    File target = new File(dir, "target");
    // A missing resource gives false and leaves no target file behind.
    assertFalse(window.copyFile("NoSuchResource", target.getPath()));
    assertFalse(target.exists());
    // The target's folders do not exist, so the copy fails.
    assertFalse(window.copyFile("Cars", dir + "/Plain.app/Contents/MacOS/Cars"));
  }

  @Test
  void patchAsksForOtherPathsAndReportsFailures() throws Exception
  {
    // A plain file is not the game: Patch asks each time, No ends there and Yes tries the copy.
    File plain = new File(dir, "plain");
    plain.createNewFile();
    type(plain.getPath());
    // Each press asks again; No ends with no further dialog, while Yes goes on to the copy, which
    // fails and brings the failure message.
    for (Object choice : new Object[] { JOptionPane.NO_OPTION, JOptionPane.YES_OPTION })
    {
      SwingUtilities.invokeLater(() -> button("Patch").doClick());
      assertTrue(answer(choice).startsWith("Are you sure you want to patch file"));
    }
    assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Patching failed."));

    // The folder exists when typed, so Patch is enabled, but it is deleted before the press.
    File gone = new File(dir, "gone");
    gone.mkdir();
    type(gone.getPath());
    gone.delete();
    SwingUtilities.invokeLater(() -> button("Patch").doClick());
    assertEquals("Unable to patch: Invalid file", answer(JOptionPane.OK_OPTION));
  }
}
