/*
 * Lets the user pick a printer and prints the readme files of the fixes selected in a fix tree.
 * buildPage offers a printer list only when at least one printer is reported, and always adds a
 * back nav bar. validateRendererInput handles X (exit) and B (back); otherwise it resolves the
 * chosen printer, calls printReadmes and detaches the page from the page before it. printReadmes
 * reads the tree passed to setTree, so setTree must be called before a printer is chosen.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.app.ConfigSession;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.ListBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.ListPrintersRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.NavBarRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.core.utils.PrintReadmes;
import com.zallador.fixinstall.framework.IFixTree;
import com.zallador.fixinstall.framework.IUserInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class PrintReadmesPage extends AbstractFixPage
{

   private static final String RENDERER_TARGET_PRINTER   = "rendered_target_printer";
   private static final String RENDERER_NAVBAR_BACK_EXIT = "rendered_navbar_back_exit";
   /**
    * Fix tree whose selected fixes are printed; it stays null until setTree is called.
    */
   IFixTree                    fTree;

   public PrintReadmesPage( boolean silent )
   {
      super( silent );
   }

   @Override
   protected void buildPage( )
   {
      Collection<String> lstAllPrinterNames = PrintReadmes.getAllPrinterNames( );
      if( lstAllPrinterNames != null && !lstAllPrinterNames.isEmpty( ) )
      {
         addRenderer( buildTargetPrinterRenderer( ), RENDERER_TARGET_PRINTER );
      }
      else
      {
         // With no printers, only the back nav bar is added, so the page offers nothing but
         // leaving.
         System.out.println( Messages.Cmdline_NoPrintersAvailable );
      }

      addRenderer( new NavBarRender( "backward" ), RENDERER_NAVBAR_BACK_EXIT ); //$NON-NLS-1$
   }

   @Override
   public RenderFlowControl validateRendererInput( IRenderer renderer, RenderFlowControl nextFlow )
   {
      String strInputValue = renderer.getInputValue( );
      // X and B are checked case-insensitively before the renderer name, so they act on the
      // printer list as well as on the nav bar.
      if( strInputValue.equalsIgnoreCase( "X" ) ) //$NON-NLS-1$
         return RenderFlowControl.EXIT;
      if( strInputValue.equalsIgnoreCase( "B" ) ) //$NON-NLS-1$
      {
         // Detaches this page from the preceding page before going back to it.
         getPreviousPage( ).removePage( this );
         return RenderFlowControl.PAGE_PREVIOUS;
      }

      String strTargetPrinter = null;

      if( renderer.getName( ).equals( RENDERER_TARGET_PRINTER ) )
      {
         ListBoxRender listbox = (ListBoxRender) renderer;

         // Input may be an option number or a printer name. "2" is mapped to the name of option 2,
         // while any other text is passed on unchanged as a printer name.
         if( CoreUtil.isNumeric( strInputValue ) )
         {
            strTargetPrinter = listbox.getOptionNameById( strInputValue );
         }
         else
         {
            strTargetPrinter = strInputValue;
         }

         // Printing runs before the page is detached, and the flow passed in is returned
         // unchanged.
         printReadmes( strTargetPrinter );
         getPreviousPage( ).removePage( this );
      }

      return nextFlow;
   }

   public void printReadmes( String strTargetPrinter )
   {
      PrintReadmes.setPrinterName( strTargetPrinter );
      AppContext context = application.getContext( );
      IFixTree fixTree = fTree;
      // Readmes are downloaded for all selected fixes first. Each fix's local readme file is then
      // located from its display name, id, version and empower id, and only files that exist are
      // kept, so a fix without a readme file is left out of the print.
      Collection<IInstallableUnit> lstSelectedFixesIus = CoreUtil.getSelectedFixesIus( fixTree );

      CoreUtil.downloadReadmes( lstSelectedFixesIus, context );
      ArrayList<File> lstReadmeFiles = new ArrayList<File>( );
      for( IInstallableUnit iu : lstSelectedFixesIus )
      {
         String strFixName = iu.getId( );
         String strFixVersion = iu.getVersion( ).toString( );
         String strFixDisplayName = CoreUtil.getFixDisplayName( iu );
         String empowerFixId = CoreUtil.getFixEmpowerIdName( iu );
         File fileReadmeFile = CoreUtil.getReadmeFile( strFixDisplayName, strFixName, strFixVersion, empowerFixId, context );
         if( fileReadmeFile.exists( ) )
            lstReadmeFiles.add( fileReadmeFile );
      }

      ConfigSession configSession = context.getConfigSession( );
      String strFontPrintReadme = configSession.getFontPrintReadme( );
      int iFontSizePrintReadme = configSession.getFontSizePrintReadme( );
      // Font name and size come from the config session and must be set on PrintReadmes before
      // printReadmeFiles is called.
      PrintReadmes.setFontProps( strFontPrintReadme, iFontSizePrintReadme );

      IStatus stat = PrintReadmes.printReadmeFiles( lstReadmeFiles, logger, false );
      // Success and failure are both reported on standard output with the printer name; a failure
      // also shows the status message.
      if( stat.isOK( ) )
      {
         System.out.println( Messages.Cmdline_PrintReadme_OK_mess + strTargetPrinter );
      }
      else
      {
         String strMess = stat.getMessage( );
         System.out.println( Messages.Cmdline_PrintReadme_FAIL_mess + strTargetPrinter + " : " + strMess ); //$NON-NLS-1$
         if (application.isSilentInstall())
         {
             // a failed print sets a failure exit code for silent runs
             logger.debug(Messages.SET_EXIT_CODE + -1);
             CoreUtil.markDetailedError(stat, -1);
         }
      }
   }

   private IRenderer buildTargetPrinterRenderer( )
   {
      logger.debug( "->buildTargetPrinterRenderer" ); //$NON-NLS-1$

      IUserInput userInput = application.getUserInput( "targetPrinter" ); //$NON-NLS-1$
      String strDefaultValue = userInput.getValue( );

      Collection<String> lstAllPrinterNames = PrintReadmes.getAllPrinterNames( );
      // A missing or blank configured printer falls back to the first printer name. The list is
      // non-empty here, because buildPage only calls this method when printers exist.
      if( ( strDefaultValue == null ) || ( strDefaultValue.trim( ).equals( "" ) ) )
         strDefaultValue = lstAllPrinterNames.iterator( ).next( );

      ListPrintersRender listPrintersRender = new ListPrintersRender( );
      String[] arr = lstAllPrinterNames.toArray( new String[0] );
      listPrintersRender.setOptions( arr );
      listPrintersRender.setLabel( Messages.Cmdline_WhichPrinterPrintReadme_label );
      // select as default the configured printer or the first element in the list
      int defaultIndex;
      // A numeric default is read as an option number and kept only if getOptionNameById returns a
      // name for it; otherwise the default is "1". A printer name is mapped to its index, and -1
      // (not found) is replaced by 1.
      if( CoreUtil.isNumeric( strDefaultValue ) )
      {
         String optionNameById = listPrintersRender.getOptionNameById( strDefaultValue );
         if( optionNameById != null )
         {
            listPrintersRender.setDefaultValue( strDefaultValue );
         }
         else
         {
            listPrintersRender.setDefaultValue( "1" ); //$NON-NLS-1$
         }
      }
      else
      {
         defaultIndex = listPrintersRender.getIndexByName( strDefaultValue );
         if( defaultIndex == -1 )
         {
            defaultIndex = 1;
         }
         listPrintersRender.setDefaultValue( String.valueOf( defaultIndex ) );
      }
      // Attaches the targetPrinter user input, which supplied the default, to the renderer.
      listPrintersRender.setInput( userInput );

      logger.debug( "<-buildTargetPrinterRenderer" ); //$NON-NLS-1$
      return listPrintersRender;
   }

   public void setTree( IFixTree tree )
   {
      fTree = tree;
   }

}
