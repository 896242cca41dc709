/*
 * Lazily created single instance that loads the en_US UIResources string bundle from /locale/l10n
 * and looks up strings by integer key.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LocaleManager {

    private static LocaleManager instance;
    
    private String locale = "en_US";
    
    private StringTable strings;

	public static LocaleManager getInstance() {
		if (instance == null) {
			instance = new LocaleManager();
		}
		return instance;
	}
	
	/**
	 * Must run before getString. If it is skipped or the file is absent, strings stays null, and
	 * SaveData's static setup already calls getString(66).
	 */
	public final void load() {
		try 
		{
			strings = loadBundle("UIResources");
		} 
		catch (Exception _ex) 
		{
			System.out.println("Exception while loading UIResources");		
		}		
	}
 
	private StringTable loadBundle(String bundlename) {
        try {
        	StringTable string = null;
        	InputStream inputStream = getClass().getResourceAsStream("/locale/l10n/" + bundlename + "_" + locale + ".properties");
            if (inputStream != null) {
                string = StringTable.load(locale, inputStream, bundlename);
            }
    		return string;
        } catch (IOException e) {
        	e.printStackTrace();
        }
    	return null;
    }
	
	public final String getString(int key) {
		return strings.getString(key);
	}
}
