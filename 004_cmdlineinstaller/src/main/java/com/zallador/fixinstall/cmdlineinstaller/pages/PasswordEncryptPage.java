/*
 * Prompts on the command line for a password twice, encrypts it through the application and shows
 * the result. buildPage registers two masked text boxes, a label and an exit nav bar in that
 * order. validateRendererInput is called once per renderer. On the first box it stores the trimmed
 * password and clears earlier results; on the second it compares the confirmation with that
 * password and, if they match, fills the label with the encrypted text. The password field is the
 * state the two steps share, so the first box must be validated before the confirmation.
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.LabelRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.NavBarRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;

public class PasswordEncryptPage extends AbstractFixPage
{
   String            password;
   String            passwordConfirm;
   String            encryptedPassword;

   /**
    * Renderer keys serve both to register renderers in buildPage and to look them up by name in
    * validateRendererInput.
    */
   private static final String RENDERER_PASSWORD                       = "rendered_password";

   private static final String RENDERER_PASSWORD_CONFIRM               = "rendered_password_confirm";

   private static final String RENDERER_ENCRYPTED_PASSWORD             = "rendered_encrypted_password";

   private static final String RENDERER_NAVBAR_EXIT                = "rendered_navbar_exit";

   public PasswordEncryptPage( boolean silent )
   {
      super( silent );
   }

   @Override
   protected void buildPage( )
   {
      addRenderer( buildPasswordRenderer( ), RENDERER_PASSWORD );
      addRenderer( buildPasswordConfirmRenderer( ), RENDERER_PASSWORD_CONFIRM );
      addRenderer( buildEncryptedPasswordRenderer( ), RENDERER_ENCRYPTED_PASSWORD );
      addRenderer( new NavBarRender( "exitHome" ), RENDERER_NAVBAR_EXIT );
   }

   @Override
   public RenderFlowControl validateRendererInput( IRenderer renderer, RenderFlowControl nextFlow )
   {
      // init variables due to restart page
      if( renderer.getName( ).equals( RENDERER_PASSWORD ) )
      {
         passwordConfirm = null;
         encryptedPassword = null;
         password = renderer.getInputValue( );
         password = password.trim( );
         // A blank entry trims to "" and is rejected at renderer level with RENDER_INVALID, so
         // only this box is asked again.
         if( password.equals( "" ) )
         {
            renderer.setInvalidInput( true, Messages.PasswordEncryptPage_EMPTY_PASS );
            nextFlow = RenderFlowControl.RENDER_INVALID;
            return nextFlow;
         }
      }
      else if( renderer.getName( ).equals( RENDERER_PASSWORD_CONFIRM ) )
      {
         passwordConfirm = renderer.getInputValue( );
         passwordConfirm = passwordConfirm.trim( );
         // A blank or different confirmation fails the whole page with PAGE_INVALID rather than
         // just this box. For example, "abc" then " abc " passes after trimming, while "abc" then
         // "abd" fails.
         if( passwordConfirm.equals( "" ) || !passwordConfirm.equals( password ) )
         {
            setInvalidInput( true, Messages.PasswordEncryptPage_PASS_NOT_MATCH );
            nextFlow = RenderFlowControl.PAGE_INVALID;
            return nextFlow;
         }
         // The value from the first box is encrypted. The result goes into the label registered
         // under RENDERER_ENCRYPTED_PASSWORD, which has no text until this point.
         encryptedPassword = getApplication( ).encryptPassword( password );
         LabelRender outRender = (LabelRender) getRenderer( RENDERER_ENCRYPTED_PASSWORD );
         outRender.setLabelValue( Messages.PasswordEncryptPage_ENC_PASS + encryptedPassword );
      }
      return nextFlow;
   }

   private IRenderer buildPasswordRenderer( )
   {
      logger.debug( "->buildPasswordRenderer" ); //$NON-NLS-1$
      TextBoxRender renderer = new TextBoxRender( true );
      renderer.setLabel( Messages.Cmdline_PasswordToEncrypt_label );
      logger.debug( "<-buildPasswordRenderer" ); //$NON-NLS-1$
      return renderer;
   }

   private IRenderer buildPasswordConfirmRenderer( )
   {
      logger.debug( "->buildPasswordConfirmRenderer" ); //$NON-NLS-1$
      TextBoxRender renderer = new TextBoxRender( true );
      renderer.setLabel( Messages.Cmdline_PasswordToEncrypt_Confirm_label );
      logger.debug( "<-buildPasswordConfirmRenderer" ); //$NON-NLS-1$
      return renderer;
   }
   
   private IRenderer buildEncryptedPasswordRenderer( )
   {
      logger.debug( "->buildPasswordConfirmRenderer" ); //$NON-NLS-1$
      // Created without text; its value is only set once the confirmation matches.
      LabelRender renderer = new LabelRender( );
      logger.debug( "<-buildPasswordConfirmRenderer" ); //$NON-NLS-1$
      return renderer;
   }

}
