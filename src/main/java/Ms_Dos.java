/*
 * Lets the user browse the device's file roots and pick one or more .img or .ima disk image files,
 * then hands control to Emul. startApp shows a directory List and then blocks, polling the open
 * flag, until commandAction records a selection; changeDir and traverseDirectory rebuild the List
 * on a separate thread as the user navigates. Each chosen file is opened into the next slot of
 * Emul.fc, together with a read-write companion file ending in ".tmp" in Emul.fo. The "add"
 * command repeats the pick for another slot, and destroyApp deletes those .tmp files on exit.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Ms_Dos extends MIDlet implements CommandListener {
   public static Command lastCommand;
   public static TextBox textBox;
   static Display display;
   public static Ms_Dos dos;

   Command view = new Command("Открыть",Command.ITEM,1),
           exit = new Command("Назад",Command.BACK,2),
           add  = new Command("Добавить",Command.EXIT,3);

   static Image dir,img;

   /**
    * Selecting this entry moves one level up; at the root it is ignored.
    */
   static final String UP_DIRECTORY = ".."; // "полшага вверх"
   static final String MEGA_ROOT = "/"; // корень виртуальной "файловой системы"
   static final char SEP = '/'; // разделитель файлов (символов)

   /**
    * open stays true while the pick loop in startApp waits, and commandAction clears it once a
    * file is chosen; addf marks that the pick came from "add", so another slot follows.
    */
   boolean open = true, addf = false;

   String currDirName = MEGA_ROOT,savedDir;
   Hashtable names = new Hashtable(); // each listed image's own name, under the lowercased one

   protected void startApp() {
	// Setup runs only on the first startApp, so a resume after pauseApp does not rebuild the file
	// lists or the emulator screen.
	if (display == null) {
	   display = Display.getDisplay(this);
            try {
                dir = Image.createImage("/dir.png");
                img = Image.createImage("/img.png");
            } catch (IOException e) {}
            Emul.fc = new FileConnection[4];
            Emul.fo = new FileConnection[4];
            try {
                showCurrDir();
            } catch (SecurityException ex) {} catch (Exception ex) {}

               do {
                   addf = false;
                    // This wait blocks startApp's thread, so it ends only when commandAction,
                    // delivered on another thread, sets open to false.
                    while(open) {                    
                        try {
                            Thread.sleep(100);
                        } catch(InterruptedException ie) {}
                    }
                try {
                    // By now currDirName holds the full path of the selected image, because
                    // commandAction appended the file's name to it.
                    Emul.fc[Emul.fn] = (FileConnection)Connector.open("file:///"+currDirName);
                } catch (IOException ex) {}
                try {
                    Emul.fo[Emul.fn] = (FileConnection)Connector.open("file:///"+currDirName+".tmp",Connector.READ_WRITE);
                    // The .tmp file is created if it is absent, so the Emul.fo slot always refers
                    // to an existing file unless opening failed.
                    if (!Emul.fo[Emul.fn].exists()) Emul.fo[Emul.fn].create();
                } catch (IOException ex) {}
                currDirName = MEGA_ROOT;
                open = true;
                if (addf) {
                    Emul.fn++;
                    // The name appended at selection is dropped by restoring the saved directory,
                    // so browsing resumes there, in a list built again for the next slot.
                    currDirName = savedDir;
                    showCurrDir();
                }
            } while (addf);

           // The TextBox and the static lastCommand and dos are exposed for other classes to use
           // after control passes to Emul.
           lastCommand = new Command("Ok",Command.SCREEN, 1);
           textBox = new TextBox("Введите текст:","",128,TextField.ANY);
           textBox.addCommand(lastCommand);
           dos = this;
           // With these nulled, every later command, including the TextBox "Ok", falls through to
           // the lastCommand assignment in commandAction.
           view = null;
           exit = null;
           add = null;
           currDirName = null;
           savedDir = null;
           dir = null;
           img = null;
           System.gc();
           Display.getDisplay(this).setCurrent(new Emul());
       }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == view) {
            List lis = (List)displayable;
            String s = lis.getString(lis.getSelectedIndex());
            // Entries ending in "/" are directories, and ".." moves up; anything else is an image,
            // opened by its own name from names.
            if (s.endsWith("/") || s.equals(UP_DIRECTORY)) // перейти в указанную директорию
            {
                changeDir(s);
            } else {
                currDirName += names.get(s);
                open=false;
            }
        }
        else if (command == exit) {
            changeDir(UP_DIRECTORY);
        }
        else if (command == add) {
            // The directory is saved before the file name is appended, so the next pick after this
            // slot starts in the same folder.
            savedDir = currDirName;
            List lis = (List)displayable;
            String s = lis.getString(lis.getSelectedIndex());
            if (s.endsWith("/") || s.equals(UP_DIRECTORY)) {
                changeDir(s);
            } else {
                currDirName += names.get(s);
                addf = true;
                open = false;
            }
        } 
        else lastCommand = command;
    }

    /**
     * Listing runs on a new thread, so file-system I/O does not block the command callback.
     */
    final void changeDir(final String currFile) {
      new Thread(new Runnable() {
         public void run() {
            traverseDirectory(currFile);
         }
      }).start();
   }

    final void showCurrDir() {
        FileConnection currDir = null;
        
        Enumeration e;
        List willCurrent;

        try {
            if (MEGA_ROOT.equals(currDirName)) {
                // At the root, the list shows the file-system roots, with no ".." entry.
                e = FileSystemRegistry.listRoots();

                willCurrent = new List(currDirName, Choice.IMPLICIT);
            } else {
                currDir = (FileConnection)Connector.open("file:///" + currDirName);

                e = currDir.list();

                willCurrent = new List(currDirName, Choice.IMPLICIT);

                willCurrent.append(UP_DIRECTORY, dir); // "полшага вверх"
            }

            while (e.hasMoreElements()) {
                String fileName = (String)e.nextElement();

                if (fileName.charAt(fileName.length() - 1) == SEP) {
                    willCurrent.append(fileName, dir);
                } else {
                    String lowerName = fileName.toLowerCase();
                    // Only .img and .ima files are listed, under their lowercased names; names
                    // keeps the name that each is opened by.
                    if (lowerName.endsWith(".img") || lowerName.endsWith(".ima")) {willCurrent.append(lowerName,img); names.put(lowerName,fileName);}
                    willCurrent.removeCommand(view);
                }
            }

            willCurrent.setSelectCommand(view);
            willCurrent.addCommand(exit);
            // add is offered only while Emul.fn is below 3: picking at 2 fills slot 2 and raises
            // fn to 3, and the last pick then fills slot 3, the fourth of the arrays' four.
            if (Emul.fn < 3) willCurrent.addCommand(add);
            willCurrent.setCommandListener(this);

            if (currDir != null) {
                currDir.close();
            }
            Display.getDisplay(this).setCurrent(willCurrent);
        } catch (IOException e1) {}
    }

    final void traverseDirectory(String fileName) {
        if (currDirName.equals(MEGA_ROOT)) {
            if (fileName.equals(UP_DIRECTORY)) {
                return;
            }
            // в самом начале - не нужен SEP...
            currDirName = fileName;
        } else if (fileName.equals(UP_DIRECTORY)) {
            // линия вверх, возможно, приведет нас к корню:
            int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);

            if (i != -1) {
                currDirName = currDirName.substring(0, i + 1);
            } else {
                currDirName = MEGA_ROOT;
            }
        } else {
            currDirName = currDirName + fileName;
        }

        showCurrDir();
    }
   
   protected void pauseApp() { }

   protected void destroyApp(boolean unconditional) {
       // Slots 0 to 3 cover all four .tmp files that startApp may have created; empty slots are
       // skipped.
       for (int i=0;i<=3;i++) {
           try {
           if (Emul.fo != null && Emul.fo[i] != null) Emul.fo[i].delete();
           } catch (IOException ex) {}
       }
       Emul.mem = null;
       notifyDestroyed();
   }
}
