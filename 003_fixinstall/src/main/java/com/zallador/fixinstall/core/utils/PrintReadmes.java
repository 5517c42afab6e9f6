/*
 * Prints a list of text files on A4 pages, one print job per file, either to a printer picked in a
 * dialog or to one matched by the configured name. The font and printer name are static state, set
 * through the synchronized setters and read when a job runs, so they should be set before
 * printReadmeFiles is called. For each file, loadPages splits the text into page strings keyed by
 * zero-based page index, and a ReadmePrintable holding the same map draws them through a Book. The
 * two name helpers list the print services the runtime can see.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.framework.IFixLogger;

import java.awt.Font;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class PrintReadmes {

  public static final String COURIER_THAI = "Courier";
  /**
   * Default font, replaced by setFontProps; loadPages reads its size to measure pages, and each
   * printable draws with it.
   */
  private static Font font = new Font(PrintReadmes.COURIER_THAI, Font.PLAIN, 10);
  /**
   * Stays null until setPrinterName is called, and equalsIgnoreCase(null) is false, so in non-GUI
   * mode no service matches and the default printer is used.
   */
  private static String printerName;
  /**
   * Vertical step in points for each printed line, shared with ReadmePrintable so that page
   * splitting and drawing advance by the same amount.
   */
  public static final int INTERLINE = 12;

  private PrintReadmes() {

  }

  public synchronized static void setFontProps(String strFontName, int iFontSize) {

    // A size of 0 falls back to 10 points, the same as the default font; any other value is used
    // as given.
    if (iFontSize == 0) {
      iFontSize = 10;
    }

    PrintReadmes.font = new Font(strFontName, Font.PLAIN, iFontSize);
  }

  public synchronized static void setPrinterName(String strPrinterName) {
    PrintReadmes.printerName = strPrinterName;
  }

  /**
   * Ends every print service name with CRLF, for the warning logged when the configured printer is
   * not found; with no services the result is an empty string.
   */
  public static String getAvailPrinterNames() {
    StringBuilder sb = new StringBuilder();

    PrintService[] arrLookupPrintServices = PrintServiceLookup.lookupPrintServices(null, null);
    for (PrintService ptr : arrLookupPrintServices) {
      String strPrinterName = ptr.getName();
      sb.append(strPrinterName);
      sb.append("\r\n");
    }

    return sb.toString();
  }

  /**
   * Uses the same lookup as getAvailPrinterNames but returns the names as a list, in lookup order.
   */
  public static Collection<String> getAllPrinterNames() {
    ArrayList<String> lstRet = new ArrayList<>();

    PrintService[] arrLookupPrintServices = PrintServiceLookup.lookupPrintServices(null, null);
    for (PrintService ptr : arrLookupPrintServices) {
      String strPrinterName = ptr.getName();
      lstRet.add(strPrinterName);
    }

    return lstRet;
  }

  /**
   * @param lstReadmeFiles - list of files to be printed.
   * @param logger
   * @param booIsInGui - if true, the printer is chosen in a print dialog; otherwise the configured printer name is
   *                   used, falling back to the default printer if it does not exist
   */

  public static IStatus printReadmeFiles(List<File> lstReadmeFiles, IFixLogger logger, boolean booIsInGui) {
    try {
      PrintService printService = null;
      PrinterJob pjob = PrinterJob.getPrinterJob();
      if (booIsInGui) {
        // Returns false when the user cancels the dialog, which ends the whole call before any
        // file is printed.
        boolean booPrint = pjob.printDialog();
        if (!booPrint) {
          return new Status(Status.OK, "com.zallador.fixinstall.core", "Canceled printing - manually");
        }
        printService = pjob.getPrintService();
      } else {
        PrintService[] arrLookupPrintServices = PrintServiceLookup.lookupPrintServices(null, null);
        // There is no break, so if several services match the name ignoring case, the last one is
        // used.
        for (PrintService ptr : arrLookupPrintServices) {
          String strPrinterName = ptr.getName();
          if (!strPrinterName.equalsIgnoreCase(PrintReadmes.printerName)) {
            continue;
          }

          printService = ptr;
        }
      }


      if (printService == null) {
        logger.warn("Beware. Printer name was not found - using default printer.");
        String strAvailPrinterNames = PrintReadmes.getAvailPrinterNames();
        logger.warn("Available printers are: " + strAvailPrinterNames);
      }

      for (File file : lstReadmeFiles) {
        // Each file gets a fresh job, so each readme prints as its own job named after the file;
        // if no service was found, the job keeps its default printer.
        pjob = PrinterJob.getPrinterJob();
        if (printService == null) {
          logger.warn("Beware. Printer name was not found - using default printer.");
        } else {
          pjob.setPrintService(printService);
        }
        PrintReadmes.printReadmeFile(pjob, file, PageFormat.PORTRAIT, logger);
      }

      return new Status(Status.OK, "com.zallador.fixinstall.core", "OK");
    } catch (Exception e) {
      logger.err(PrintReadmes.class, "Exception in printing readme files:" + lstReadmeFiles + "", e); //$NON-NLS-1$ //$NON-NLS-2$
      return new Status(Status.OK, "com.zallador.fixinstall.core", "Cannot print readme files due to an error.", e);
    }
  }

  private static void printReadmeFile(PrinterJob pjob, File file, int orientation, IFixLogger logger) throws Exception {
    // A missing file is logged and skipped; the caller's loop then goes on to the next file.
    if (!file.exists()) {
      logger.error("Readme to print does not exist (" + file.getAbsolutePath() + ") !");
      return;
    }

    pjob.setJobName(file.getName());

    PageFormat pf = pjob.defaultPage();
    pf.setOrientation(orientation);

    // A4 in points, about 210 by 297 mm at 72 points per inch, with a 64-point margin on every
    // side, giving an imageable area of 466.72 by 713.68.
    final Paper paperA4 = new Paper();
    final double dPaperWidth = 594.72;
    final double dPaperHeight = 841.68;
    final double dMargin = 64.0;
    paperA4.setSize(dPaperWidth, dPaperHeight);
    paperA4.setImageableArea(dMargin, dMargin, dPaperWidth - 2 * dMargin, dPaperHeight - 2 * dMargin);
    pf.setPaper(paperA4);

    // Filled by loadPages after the printable is created; the printable holds this same map, so it
    // sees the pages when the job prints.
    HashMap<String, String> hmPages = new HashMap<>();

    ReadmePrintable printable = new ReadmePrintable(hmPages, font);
    Book book = new Book();

    int iNumPages = loadPages(file, pf, hmPages, logger);

    // -1 means the file could not be read, which loadPages has already logged, so nothing is sent
    // to the printer.
    if (iNumPages < 0) {
      return;
    }

    // The book asks the printable for page indexes 0 through iNumPages - 1, each with this format.
    book.append(printable, pf, iNumPages);
    pjob.setPageable(book);
    pjob.print();
  }

  /**
   * Splits the file into pages, keyed by the zero-based page index.
   *
   * @return number of pages needed, or -1 if the file could not be read
   */
  private static int loadPages(File file, PageFormat pf, HashMap<String, String> hmPages, IFixLogger logger) {
    int iFontSize = PrintReadmes.font.getSize();
    int iNumPagesRet = 1;
    FileInputStream fis = null;
    BufferedReader br = null;

    // Starts at the top margin, 64 with the A4 paper set by printReadmeFile, and INTERLINE is
    // added on each pass before a line is read.
    int iImageableY = (int) pf.getImageableY();
    int iY = iImageableY;

    Paper paper = pf.getPaper();
    double dPaperHeight = paper.getHeight();

    StringBuilder sb = new StringBuilder();
    try {
      String str;
      fis = new FileInputStream(file);
      // Always use UTF-8 if possible.
      br = new BufferedReader(new InputStreamReader(fis, Charset.availableCharsets().get("UTF-8")));

      while (true) {
        iY += PrintReadmes.INTERLINE;

        // A page is closed when the position plus four font-and-interline heights passes the paper
        // height. With font 10, margin 64 and height 841.68, the check 64 + 12n + 88 > 841.68
        // first holds on pass 58, so the first page takes 57 lines.
        if (iY + 4 * (iFontSize + PrintReadmes.INTERLINE) > dPaperHeight) {
          iY = iImageableY;
          // The key is the zero-based page index as a string, which is the lookup
          // ReadmePrintable.print uses.
          hmPages.put(String.valueOf(iNumPagesRet - 1), sb.toString());
          sb = new StringBuilder();
          iNumPagesRet++;
        }


        str = br.readLine();
        if (str == null) {
          break;
        }
        sb.append(str);
        // ReadmePrintable splits the page string back into lines with readLine, which accepts
        // these CRLF separators.
        sb.append("\r\n");
      }

      if (iY + 2 * (iFontSize + PrintReadmes.INTERLINE) <= dPaperHeight) {
        hmPages.put(String.valueOf(iNumPagesRet - 1), sb.toString());
      }

      // The count includes the page still being filled, so an empty file gives 1 page with an
      // empty string under key "0".
      return iNumPagesRet;
    } catch (Exception e) {
      logger.err(PrintReadmes.class, "Could not print readme file:'" + file.getAbsolutePath() + "' due to exception: " + e.getMessage());
      return -1;
    } finally {
      // The stream and the reader are closed in separate try blocks, so a failure closing one
      // still lets the other be attempted.
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          logger.err(PrintReadmes.class, "Could not close the FileReader", e);
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          logger.err(PrintReadmes.class, "Could not close the BufferReader ", e);
        }
      }
    }
  }
}
