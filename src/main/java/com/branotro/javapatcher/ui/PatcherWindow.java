/*
 * Builds a fixed-size Swing window where the user picks an application bundle path, then
 * overwrites two files in its Contents/MacOS folder with resources stored next to this class. The
 * constructor lays out the panels, wires the buttons, the caret listener and the default path,
 * then centers and shows the frame. main stores the window in the static instance field that the
 * listeners read. Patch is enabled only while the path exists, and a successful patch or Cancel
 * exits the JVM.
 */
package com.branotro.javapatcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class PatcherWindow extends JFrame
{
  private JTextField fileLocationTextField;

  private JPanel mainPanel = new JPanel(new BorderLayout());
  private JPanel fileLocationPanel = new JPanel(new FlowLayout());
  private JLabel mainTextLabel = new JLabel("Please select the location where Cars is installed.");
  private JButton browseButton;
  private JButton patchButton;
  private JButton cancelButton;

  private JPanel actionsPanel;

  /**
   * Set by main once the constructor returns; every listener reaches the window's fields through
   * it.
   */
  private static PatcherWindow instance = null;

  PatcherWindow()
  {
    super("Cars Intel Updater");

    fileLocationTextField = new JTextField(30);
    browseButton = new JButton("Browse...");
    patchButton = new JButton("Patch");
    cancelButton = new JButton("Cancel");

    actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    // Three empty 20x20 panels pad the north, south and east edges, while the picture fills the
    // west edge.
    JPanel boringSpacePanels[] = new JPanel[3];
    JLabel pictureLabel = new JLabel(new ImageIcon(PatcherWindow.class.getResource("Lightning McQueen small.png")));

    for (int i = 0; i < boringSpacePanels.length; ++i)
    {
      boringSpacePanels[i] = new JPanel();
      boringSpacePanels[i].setPreferredSize(new Dimension(20, 20));
    }

    mainPanel.add(mainTextLabel, BorderLayout.NORTH);
    mainPanel.add(fileLocationPanel, BorderLayout.CENTER);
    mainPanel.add(actionsPanel, BorderLayout.SOUTH);

    fileLocationPanel.add(fileLocationTextField);
    fileLocationPanel.add(browseButton);

    actionsPanel.add(cancelButton);
    actionsPanel.add(patchButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel);
    getContentPane().add(boringSpacePanels[0], BorderLayout.NORTH);
    getContentPane().add(boringSpacePanels[1], BorderLayout.SOUTH);
    getContentPane().add(boringSpacePanels[2], BorderLayout.EAST);
    getContentPane().add(pictureLabel, BorderLayout.WEST);

    cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        System.exit(0);
      }
    });

    browseButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Start the chooser at the first existing folder among the typed path, the default install
        // location and /Applications; if none exists, the chooser uses its own default.
        File f = new File(instance.fileLocationTextField.getText());
        if (!f.exists())
        {
          f = new File("/Applications/THQ/Disney-Pixar/Cars/Cars.app");
          if (!f.exists())
          {
            f = new File("/Applications");
            if (!f.exists())
              f = null;
          }
        }
        JFileChooser fileChooser;
        if (f != null)
          fileChooser = new JFileChooser(f);
        else
          fileChooser = new JFileChooser();

        fileChooser.addChoosableFileFilter(new CarsFileFilter());
        // showOpenDialog blocks until the user approves or cancels, and a cancel leaves the text
        // field unchanged.
        if (fileChooser.showOpenDialog(instance) == JFileChooser.APPROVE_OPTION)
        {
          instance.fileLocationTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());

          // Only a selection that exists turns Patch on.
          if (fileChooser.getSelectedFile().exists())
          {
            instance.patchButton.setEnabled(true);
            patchButton.grabFocus();
          }
        }
      }
    });

    patchButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        String path = instance.fileLocationTextField.getText();
        File f = new File(path);

        if (f.exists())
        {
          // A path the filter accepts is patched at once; any other existing path needs a Yes in
          // the confirmation dialog.
          if (new CarsFileFilter().accept(f)
              || JOptionPane.showConfirmDialog(instance, "Are you sure you want to patch file " + f.getAbsolutePath(), "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
          {
            // The second copy runs only after the first succeeds, so a failed second copy leaves
            // the library already overwritten.
            if (copyFile("libBinkMachOx86.dylib", path + "/Contents/MacOS/libBinkMachOx86.dylib")
                && copyFile("Cars", path + "/Contents/MacOS/Cars"))
            {
              JOptionPane.showMessageDialog(instance, "Patch completed successfully!");
              System.exit(0);
            }
            else
              JOptionPane.showMessageDialog(instance, "Patching failed. The update must be run by the same user that installed the game. Alternatively, you may control click the installed copy of Cars, select Get Info and change the owner of the file to yourself.");
          }
        }
        else
          JOptionPane.showMessageDialog(instance, "Unable to patch: Invalid file");
      }
    });

    fileLocationTextField.addCaretListener(new CaretListener()
    {
      private String prevString;
      @Override
      public void caretUpdate(CaretEvent e)
      {
        // prevString starts null, so the first update always checks; later caret moves with
        // unchanged text skip the file test.
        if (instance.fileLocationTextField.getText().equals(prevString))
          return;

        prevString = instance.fileLocationTextField.getText();
        File f = new File(prevString);
        if (f.exists())
          patchButton.setEnabled(true);
        else
          patchButton.setEnabled(false);
      }
    });

    // Pre-fill the default install location when it exists, so the user can patch without
    // browsing.
    if (new File("/Applications/THQ/Disney-Pixar/Cars/Cars.app").exists())
    {
      fileLocationTextField.setText("/Applications/THQ/Disney-Pixar/Cars/Cars.app");
      patchButton.setEnabled(true);
    }
    else
      patchButton.setEnabled(false);

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pack();
    browseButton.requestFocus();

    // Set the location of the frame so that it spawns in the center of the screen
    Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    Dimension d = getSize();
    // Example: a 1920x1080 screen and a 500x200 frame put the top-left corner at (710, 440).
    setLocation((int)(r.getWidth() - d.getWidth())/2, (int)(r.getHeight() - d.getHeight())/2);

    setVisible(true);
  }

  /**
   * Copies the classpath resource inFile to outFile in 1 KB chunks, truncating any existing
   * target. It prints the cause and returns false when the resource is missing, either stream
   * can't be opened, or reading or writing fails.
   */
  public boolean copyFile(String inFile, String outFile)
  {
    URL u = PatcherWindow.class.getResource(inFile);
    if (u == null)
    {
      System.out.println("Unable to open input file " + inFile + "!");
      return false;
    }
    InputStream is;
    try
    {
      is = u.openStream();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    FileOutputStream of;
    try
    {
      of = new FileOutputStream(outFile, false);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      // The input stream is already open here, so it is closed before giving up.
      try
      {
        is.close();
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
      }
      return false;
    }

    System.out.println("Copying file " + inFile + " -> " + outFile);

    int bytesRead = 0;
    byte[] buffer = new byte[1024];
    // Both streams are closed when the copy ends; a failure to close the target fails the copy.
    try (is; of)
    {
      while ((bytesRead = is.read(buffer)) != -1)
      {
        of.write(buffer, 0, bytesRead);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Always reports false, whatever setResizable has set.
   */
  @Override
  public boolean isResizable()
  {
    return false;
  }

  public static void main(String args[])
  {
    // The constructor builds and shows the window; the reference is kept for the listeners.
    instance = new PatcherWindow();
  }
}
