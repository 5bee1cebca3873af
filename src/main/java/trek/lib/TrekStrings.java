/*
 * Shared text constants: the network error text and its titled message, a one-argument file name
 * format for saved treks, and a storage folder name.
 */
package trek.lib;

import core.lib.Strings;
import core.lib.hack.Message;

public class TrekStrings extends Strings {

	public static final String CONNECTION_ERROR = "Failed to connect to the internet.\n\nPlease check your network connection and try again.";

	public static final String MY_TREKS_SAVE_FILE = "%1$s.xml";

	public static final String SD_CARD_FOLDER = "TreKing";
	
	public static final Message MESSAGE_NETWORK_ERROR 
		= new Message("Network Error", CONNECTION_ERROR);

}
