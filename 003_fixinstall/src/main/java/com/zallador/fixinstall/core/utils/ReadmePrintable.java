/*
 * Draws one page of pre-split text per print call, reading the page string from a map keyed by
 * zero-based page index that PrintReadmes fills. Each line is drawn INTERLINE points below the one
 * before, starting from the top of the imageable area, and a page number is drawn near the bottom
 * right of the page.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

class ReadmePrintable implements Printable {
	private final static IFixLogger    logger         = LoggerFactory.getLogger(ReadmePrintable.class);
  /**
   * Subtracted from the page width, together with the label's character count, to place the page
   * number horizontally.
   */
  private static final int           PAGE_NUM_PADING = 120;
  HashMap<String, String> pages;
  Font font;

  public ReadmePrintable(HashMap<String, String> hmPages, Font font) {
    pages = hmPages;
    this.font = font;
  }

  @Override
  public int print(final Graphics g, final PageFormat pf, final int iPageIndex) throws PrinterException {
    // Cast to Graphics2D.
    Graphics2D g2 = (Graphics2D) g;

    // Set Font.
    g2.setFont(this.font);

    int x = (int) pf.getImageableX();
    int y = (int) pf.getImageableY();

    double width = pf.getWidth();
    double height = pf.getHeight();

    int iFontSize = this.font.getSize();

    // Each page has a number.
    // Printer expects us to start the page index with 0.
    // And we start from 1.
    String strPageNumberText = "Page " + (iPageIndex + 1);

    String strPage = this.pages.get(String.valueOf(iPageIndex));
    // A missing key tells the print system the page does not exist, which is how printing ends
    // once the index passes the last stored page.
    if (strPage == null) {
      // No such page.
      return Printable.NO_SUCH_PAGE;
    }

    BufferedReader sr = new BufferedReader(new StringReader(strPage));

    try {
      String s;
      while ((s = sr.readLine()) != null) { // Line by line
        // Move down one line.
        y += PrintReadmes.INTERLINE;
        g2.drawString(s, x, y);
      }

      // Write the page number.
      int iXPage = (int) (width - (strPageNumberText.length() + PAGE_NUM_PADING));
      // With font size 10 the label's baseline is 66 points above the bottom edge, at (int)
      // (841.68 - 66) = 775 on A4.
      int iYPage = (int) (height - 3 * (iFontSize + PrintReadmes.INTERLINE));
      g2.drawString(strPageNumberText, iXPage, iYPage);
    } catch (IOException e) {
      throw new PrinterException("Exception in printing file " + e.getMessage());
    } finally {
      try {
        sr.close();
      } catch (IOException e) {
        ReadmePrintable.logger.error("Exception in toString method - " + e.getMessage());
      }
    }

    return Printable.PAGE_EXISTS;
  }
}
