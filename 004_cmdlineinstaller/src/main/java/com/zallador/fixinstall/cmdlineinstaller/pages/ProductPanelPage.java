/*
 * Turns one product panel's inputs into command line prompts and validates them through the
 * application. buildPage maps each input's UI control to a text, masked text, check box or combo
 * box renderer named after the input. validateRendererInput only reacts on the sudo panel.
 * validate runs the application's panel check and then, on an application's last panel, either
 * chains in the panels of the next application that has any, or switches to the main application
 * and starts a revert or provisioning. The lastPanel flag is handed to the final page of each
 * chained group, so that page repeats the same step.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppResponse;
import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.cmdlineinstaller.renderer.CheckBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.ComboBoxRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.EmptyRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixApplication;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixDialogListener;
import com.zallador.fixinstall.framework.IProductInput;
import com.zallador.fixinstall.framework.IProductPanel;
import com.zallador.fixinstall.framework.ui.IUIComboBox;
import com.zallador.fixinstall.framework.ui.IUIControl;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * The basic wizard page class for a product.<br>
 */
public class ProductPanelPage extends AbstractFixPage
{

   /**
    * Panel whose inputs this page shows and which validate checks; set by the constructors and
    * used without a null check.
    */
   protected IProductPanel panel    = null;
   /**
    * Marks the final panel of an application; validate uses it to decide between chaining further
    * panels and starting provisioning.
    */
   protected boolean       lastPanel    = false;

   public ProductPanelPage( boolean silent, IProductPanel panel )
   {
      super( silent );
      this.panel = panel;
   }

   public ProductPanelPage( boolean silent, IProductPanel panel, boolean lastPanel )
   {
      this( silent, panel );
      this.lastPanel = lastPanel;
   }

   public boolean isLastPanel( )
   {
      return lastPanel;
   }

   public void setLastPanel( boolean lastPanel )
   {
      this.lastPanel = lastPanel;
   }

   @Override
   protected void buildPage( )
   {
      if( panel.noUI( ) )
      {
         // A panel without UI still gets one empty renderer, so the page is not left without
         // renderers.
         addRenderer( new EmptyRender( ), "Empty Render" );
         return;
      }

      for( IProductInput input : panel.getProductInputs( ) )
      {
         // Inputs without a UI control get no prompt.
         if( input.getUIControl( ) == null )
            continue;

         // Text and password boxes share buildTextRenderer, which picks masking by type; other
         // control types get no renderer. Renderers are keyed by input name, which the sudo check
         // in validateRendererInput relies on.
         if( input.getUIControl( ).getType( ) == IUIControl.Type.TEXTBOX )
         {
            addRenderer( buildTextRenderer( input ), input.getName( ) );
         }
         else if( input.getUIControl( ).getType( ) == IUIControl.Type.PASSWORDBOX )
         {
            addRenderer( buildTextRenderer( input ), input.getName( ) );
         }
         else if( input.getUIControl( ).getType( ) == IUIControl.Type.CHECKBOX )
         {
            addRenderer( buildCheckBoxRenderer( input ), input.getName( ) );
         }
         else if( input.getUIControl( ).getType( ) == IUIControl.Type.COMBOBOX )
         {
            addRenderer( buildComboBoxRenderer( input ), input.getName( ) );
         }
      }
   }

   @Override
   public RenderFlowControl validateRendererInput( IRenderer renderer, RenderFlowControl nextFlow )
   {
      // if SUDO P page
      if( panel.getPanelName( ).equals( "sudo.panel" ) ) //$NON-NLS-1$
      {
         // ok to SUDO without password
         if( renderer.getName( ).equals( "sudoConfirm" ) && renderer.getInput( ).getValue( ) != null //$NON-NLS-1$
            && renderer.getInput( ).getValue( ).equalsIgnoreCase( "N" ) ) //$NON-NLS-1$
         {
            // On the sudo panel, an answer of N (any case) to sudoConfirm marks the sudoPassword
            // renderer to be skipped, so no password is asked for.
            getRenderer( "sudoPassword" ).setSkip( true ); //$NON-NLS-1$
         }
      }
      return nextFlow;
   }

   @Override
   public RenderFlowControl validate( RenderFlowControl nextFlow )
   {
      logger.debug( "->validate" ); //$NON-NLS-1$
      IStatus status = null;
      // When only a script is being created, the panel is not validated and counts as OK.
      if( application.getContext( ).getProvisionAction( ) != ProvisionAction.CREATE_SCRIPT )
         status = application.validateProductPanel( panel, new NullProgressMonitor( ) ).getStatus( );
      else
         status = Status.OK_STATUS;

      // no exceptions, but the target has some invalid input
      if( !status.isOK( ) )
      {
         nextFlow = RenderFlowControl.PAGE_INVALID;
         setInvalidInput( true, status.getMessage( ) );
         logger.debug( "<-validate" ); //$NON-NLS-1$
         if (isSilent())
         {
             // In silent runs, the failure is also recorded as a detailed error with code -1.
             CoreUtil.markDetailedError(status, -1);
         }
         // This early return skips the removePage call at the end, so the page is not removed.
         return nextFlow;
      }

      if( lastPanel )
      {
         boolean moreUserInputRequired = false;
         // Walks the following applications through nextApp until one returns panels or the chain
         // ends in null. temp then holds that application and panels holds its panels.
         IFixApplication temp = application.nextApp( ).getApplication( );
         Collection<IProductPanel> panels = null;
         while( temp != null )
         {
            AppResponse.Panels response = temp.getProductPanels( );
            panels = response.getPanels( );
            if( !panels.isEmpty( ) )
            {
               moreUserInputRequired = true;
               break;
            }
            temp = temp.nextApp( ).getApplication( );
         }

         if( moreUserInputRequired )
         {
            // Create ProductPanelPage's in the next targets application
            // Add the first product panel to the current wizard page and chain all the others in order
            Collection<ProductPanelPage> panelPages = new ArrayList<ProductPanelPage>( );
            // The loop variable hides the panel field here. Each new page is bound to the
            // application that owns its panel.
            for( IProductPanel panel : panels )
            {
               ProductPanelPage newPage = new ProductPanelPage( isSilent( ), panel );
               newPage.setApplication( temp );
               panelPages.add( newPage );
            }

            ProductPanelPage[] pagesArray = panelPages.toArray( new ProductPanelPage[panelPages.size( )] );
            // Chains the pages: with panels P1, P2, P3, this page links to P1, P1 to P2 and P2 to
            // P3, and P3 is marked last so its validate repeats this search from the next
            // application. pagesArray[0] exists because panels was non-empty.
            insertPage( pagesArray[0] );
            for( int i = 0; i < pagesArray.length; i++ )
            {
               if( i < pagesArray.length - 1 )
                  pagesArray[i].insertPage( pagesArray[i + 1] );
               else
                  pagesArray[i].setLastPanel( true );
            }
         }
         else
         // No more user input required by the targets application panels.
         {
            // No further panels remain, so control returns to the main application, which the next
            // page also uses from here on.
            application = application.mainApp( );
            getNextPage( ).setApplication( application );
            // Dialogs the application raises are routed to showAppDialog for display on the
            // command line.
            application.registerDialogListener( new IFixDialogListener( ) {
               @Override
               public IFixDialog.Response onDialog( IFixDialog dialog )
               {
                  return showAppDialog( dialog );
               }
            } );

            // OK starts the work: a revert when the context action is REVERT, otherwise
            // provisioning of the fix tree, whose response is stored under data_provResponse.
            // CANCEL marks the page invalid, and any other answer does too, with an improper-input
            // message.
            IFixDialog.Response response = application.openDialogForShutdown( );
            if( response == IFixDialog.Response.OK )
            {
               // provision applications
               if( AppAction.REVERT == application.getContext( ).getAction( ) )
               {
                  // Trigger revert process
                  nextFlow = RevertMachinePage4.startRevert( logger, application );
               }
               else
               // Provision the selected fixes
               {
                  AppResponse.ProcessedTree provResponse = application.processFixTree( new NullProgressMonitor( ) );
                  data.put( "data_provResponse", provResponse ); //$NON-NLS-1$
               }
            }
            else if( response == IFixDialog.Response.CANCEL )
            {
               nextFlow = RenderFlowControl.PAGE_INVALID;
            }
            else
            // invalid_input
            {
               setInvalidInput( true, Messages.IMPROPER_INPUT );
               nextFlow = RenderFlowControl.PAGE_INVALID;
            }
         }
      }
      logger.debug( "<-validate" ); //$NON-NLS-1$

      // Reached on every path except the failed validation above, including a cancelled shutdown
      // dialog.
      removePage( this );

      return nextFlow;
   }

   // Build text renderers
   private IRenderer buildTextRenderer( IProductInput input )
   {
      logger.debug( "->buildTextRenderer" ); //$NON-NLS-1$
      // The renderer stays null for any type other than text or password box, and null is then
      // returned; buildPage only calls this method for those two types.
      TextBoxRender renderer = null;
      if( input.getUIControl( ).getType( ) == IUIControl.Type.TEXTBOX )
      {
         renderer = new TextBoxRender( );
      }
      else if( input.getUIControl( ).getType( ) == IUIControl.Type.PASSWORDBOX )
      {
         renderer = new TextBoxRender( true );
      }
      if( renderer != null )
      {
         renderer.setLabel( getUIControlLabel( input.getUIControl( ) ) );
         renderer.setDefaultValue( input.getValue( ) );
         renderer.setInput( input );

         // Nullable controls let an empty answer through.
         if( input.getUIControl( ).isNullable( ) )
         {
            renderer.setAllowNull( true );
         }
      }
      logger.debug( "<-buildPortRenderer" ); //$NON-NLS-1$
      return renderer;
   }

   // Build check box renderers
   private IRenderer buildCheckBoxRenderer( IProductInput input )
   {
      logger.debug( "->buildCheckBoxRenderer" ); //$NON-NLS-1$
      CheckBoxRender renderer = new CheckBoxRender( );
      renderer.setLabel( getUIControlLabel( input.getUIControl( ) ) );
      String defaultValue = input.getValue( );
      // A missing or empty value defaults the check box to N.
      if( defaultValue == null || defaultValue.equals( "" ) )
      {
         defaultValue = "N"; //$NON-NLS-1$
      }
      renderer.setDefaultValue( defaultValue );
      renderer.setInput( input );
      logger.debug( "<-buildCheckBoxRenderer" ); //$NON-NLS-1$
      return renderer;

   }

   // Build combo box renderers
   private IRenderer buildComboBoxRenderer( IProductInput input )
   {
      logger.debug( "-><-buildComboBoxRendererRenderer" ); //$NON-NLS-1$

      IUIComboBox comboControl = (IUIComboBox) input.getUIControl( );
      ComboBoxRenderer renderer = new ComboBoxRenderer( comboControl.isEditable( ) );
      renderer.setLabel( getUIControlLabel( input.getUIControl( ) ) );

      IUIComboBox control = null;
      if( input.getUIControl( ) instanceof IUIComboBox )
      {
         control = (IUIComboBox) input.getUIControl( );
         if( control.getListItems( ) != null )
         {
            renderer.setOptions( control.getListItems( ) );
            // The first list item becomes the default: its index is looked up, and -1 is replaced
            // by 1. When the list is null, a message is printed and the renderer is returned
            // without options or a bound input.
            String defaultValue = control.getListItems( ).get( 0 ); // select first entry as default
            int defaultIndex = renderer.getIndexByName( defaultValue );
            if( defaultIndex == -1 )
               defaultIndex = 1;
            renderer.setDefaultValue( String.valueOf( defaultIndex ) );
            renderer.setInput( input );
         }
         else {
           System.out.println( Messages.ProductPanelPage_NO_COMBOLIST );
         }
      }
      logger.debug( "<-buildComboBoxRendererRenderer" ); //$NON-NLS-1$
      return renderer;

   }

   /**
    * Appends the installation directory in parentheses to the command line label of the UI control.
    * 
    * @param control
    * @return the label including the installation directory
    */
   private String getUIControlLabel( IUIControl control )
   {
      StringBuilder label = new StringBuilder( control.getLabelCmdline( ) );
      String installDir = application.getContext( ).getInstallDirectory( ).getAbsolutePath( );

      // For example, label "Port:" with install directory /opt/fix gives "Port(/opt/fix):", and
      // "Port" gives "Port(/opt/fix)", so a trailing colon stays last. The label must be
      // non-empty, because its last character is read.
      if( label.charAt( label.length( ) - 1 ) == ':' )
      {
         label.deleteCharAt( label.length( ) - 1 );
         label.append( '(' ).append( installDir ).append( "):" );
      }
      else
      {
         label.append( '(' ).append( installDir ).append( ')' );
      }
      return label.toString( );
   }

}
