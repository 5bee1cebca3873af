/*
 * Builds the welcome dialog: it loads a raw HTML template, puts the market name into its format
 * placeholder, turns the HTML into styled text, then sets the title and icon.
 */
package trek.lib;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;

import core.lib.App;
import core.lib.Market;
import core.lib.dialogs.BaseDialog;
import core.lib.dialogs.MessageDialog;
import core.lib.log.Logger;

public class DialogFactory
{
   private static final Logger mLog = Logger.getLogger();

   public static BaseDialog getWelcomeDialogFragment(Activity context)
   {
      String title = context.getString(R.string.welcome);

      // The welcome text is an HTML template filled in with the market name.
      StringBuilder sb = App.I().getRawFileData(R.raw.welcome);
      // A literal percent sign in the template must be written as %%, or String.format throws.
      String text = String.format(sb.toString(), Market.I().getName());

      Spanned message = Html.fromHtml(text);

      return new MessageDialog().setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.icon);
   }
}
