/*
 * Loads the language file /lng/<language>.txt named by BigFoot.currentLanguage and parses it into
 * strings, a table where each row holds the values of one KEY= entry. init reads the whole file
 * into languageData, parseStrings cuts it up, and then the bytes are dropped. The first init
 * parses only the first key, and every later init parses all keys. Key constants other than
 * keyOpponentsNames are therefore usable only after a second init.
 */
import java.io.InputStream;
import java.util.Vector;

public final class Localization {
  /**
   * Zero until the first parse, which reads only the first key.
   */
  private static byte loadCount = 0;
  private static byte[] languageData = null;

  
  /**
   * Entry markers in the order the file must list them. The key constants are indices into this
   * array, and parsing searches forward from the previous entry.
   */
  private static final String[] keys = { 
  	"OPPONENTS_NAMES=", "SOUND_TYPES=", "LANG=", "DEFAULT_PLAYER_NAME=", "LEVEL=",
  	"PRESS_ANY_KEY=", "TEXT_CONFIRM_START=", "ABOUT_TEXT=", "HELP_TEXT=", "EXIT_TEXT=", "RESTART=", "EXIT=",
  	"SELECT=", "CHANGE=", "MENU=", "BACK=", "HIGH_SCORES=", "QUICKRACE_GAME=", "WORLDCUP_GAME=", "TRACK=",
  	"CONTINUE=", "HELP=", "ABOUT=", "SETTINGS=", "SOUND=", "MUSIC=", "LANGUAGE=",
  	"YES=", "NO=", "START=", "FINISH=", "RESUME=", "PAUSE=", "PLAYER_NAME=", "TOTAL_TIME=", "OUT=", "LOADING=", "PLEASE_WAIT=",
  	"YOUR_SCORE_IS=", "NEW_RECORD=",
  	"TELL_A_FRIEND=", "TELL_A_FRIEND_TEXT=", "MESSAGE_TEXT=", "MESSAGE_SENT=", "MORE_GAMES=", "MORE_GAMES_URL=", "UPLOAD=", "UPLOAD_TEXT=", "UPLOAD_OK=",
  	"YOU_WIN=", "ERROR="
  };
  
 
  // Defines Key DataItem Stings ***
  public static int keyOpponentsNames = 0;
  public static int keySoundTypes = 1;
  public static int keyLang = 2;
  public static int keyDefaultPlayerName = 3;
  // Defines MAIN MENU Strigs ***
  public static int keyTextConfirmStart = 6;
  public static int keyAboutText = 7;
  public static int keyHelpText = 8;
  public static int keyExitText = 9;
  // Defines Common HINT Strigs ***
  public static int keyRestart = 10;
  public static int keyExit = 11;
  public static int keySelect = 12;
  public static int keyChange = 13;
  public static int keyMenu = 14;
  public static int keyBack = 15;
  public static int keyHighScores = 16;
  public static int keyQuickraceGame = 17;
  public static int keyWorldcupGame = 18;
  public static int keyTrack = 19;
  public static int keyContinue = 20;
  public static int keyHelp = 21;
  public static int keyAbout = 22;
  public static int keySettings = 23;
  public static int keySound = 24;
  public static int keyMusic = 25;
  public static int keyLanguage = 26;
  public static int keyYes = 27;
  public static int keyNo = 28;
  // GAME Stings ***
  public static int keyFinish = 30;
  public static int keyResume = 31;
  public static int keyPause = 32;
  public static int keyPlayerName = 33;
  public static int keyTotalTime = 34;
  public static int keyOut = 35;
  public static int keyLoading = 36;
  public static int keyPleaseWait = 37;
  public static int keyYourScoreIs = 38;
  public static int keyNewRecord = 39;
  
  // Defines Net Menu Strigs ***
  public static int keyMoreGames = 44;
  public static int keyMoreGamesUrl = 45;
  
  /**
   * Rows follow keys, and each row holds the lines of one entry. Callers mostly take element 0.
   */
  public static String[][] strings = null;
  
  public Localization() {
    init();
  }
  
  public static void init() {
    if (loadLanguageFile() ) {
      parseStrings();  
      languageData = null;  
    }   
  }
  
  private static boolean loadLanguageFile() {
    try {
      InputStream isLocalizationFile = new Object().getClass().getResourceAsStream( "/lng/" + BigFoot.currentLanguage + ".txt");
      System.out.println( "Localization.LoadLocalizationFile -> Language file \"/lng/" + BigFoot.currentLanguage + ".txt\" is loaded" );
    
      // available() is taken as the whole file size, and the file is read in one call.
      int iLength = isLocalizationFile.available();   
      System.out.println( "Localization.LoadLocalizationFile -> File Size = " + iLength );
      languageData = new byte[ iLength ];
      isLocalizationFile.read( languageData, 0, iLength );
      isLocalizationFile.close();    
    } catch (Exception e) {
      System.out.println( "Localization.LoadLocalizationFile -> Language file not loaded!" );
      e.printStackTrace();
      return false;
    }  
    return true;     
  }
  
  private static void parseStrings() {
    String sAllStrings = null;
    
    String[] sTempStrings;
    int i;
    int iAllStringsCount;
    
    // the first load only reads the first key
    if (loadCount == 0) {
      sTempStrings = new String[1];
      strings = new String[1][];
      iAllStringsCount = 1;
      loadCount++;
    } else {
      sTempStrings = new String[keys.length];
      strings = new String[keys.length][];
      iAllStringsCount = keys.length;
    } 
    

    try {
      // ISO-8859-1 maps each byte to one char, so string offsets match byte positions.
      sAllStrings = new String( languageData, "ISO-8859-1"); 
    } catch (Exception e) {
      System.out.println( "Localization.LoadStrings -> Error!" );
    }

    int iStartLimit = 0;
    int iEndLimit = 0;

    for (i = 0; i < iAllStringsCount; i++) {
      // Each search starts past the previous entry's semicolon, so a key listed earlier in the
      // file than the one before it is not found.
      iStartLimit = (sAllStrings.indexOf( keys[i], iEndLimit ) != -1) 
        ? (sAllStrings.indexOf( keys[i], iEndLimit) + keys[i].length()) 
        : -1;
      // The end offset includes the semicolon, which the loop below uses to close the last value.
      iEndLimit = sAllStrings.indexOf( ';', iStartLimit ) + 1;
      
      if (iStartLimit != -1 && iEndLimit != -1) {        
        sTempStrings[i] = sAllStrings.substring( iStartLimit, iEndLimit );     
        StringBuffer sbLine = new StringBuffer();
        Vector vStrings = new Vector();
        Vector vValues = new Vector();
   
        // Splits the entry at newlines and the semicolon, dropping carriage returns and empty
        // lines. Example: text after the key of a line break, A, a CR-LF, then B and a semicolon
        // gives the row {A, B}.
        for (int j = 0, stringLength = sTempStrings[i].length(); j < stringLength; j++) {
          char c = sTempStrings[i].charAt( j );  
          if (c=='\n' || c==';') {
            if (sbLine.length() != 0) {
              vValues.addElement(sbLine.toString() );
            }
            
            sbLine = new StringBuffer();
            
            if ((j + 1) == stringLength) {
              String[] setValues = new String[vValues.size()];
              
              for (int k = 0; k < setValues.length; k++){
                setValues[k] = (String)vValues.elementAt(k);
              }
              
              vStrings.addElement(setValues);
              vValues.removeAllElements();
            }
          } else if (c !='\r' && c !='\n') {
            sbLine.append(c);
          }               
        }
        
        String[][] sSize = new String[vStrings.size()][];
        for (int k = 0; k < vStrings.size(); k++){
          sSize[k] = (String[])vStrings.elementAt(k);
        }
        
        // Only one row is built per entry, so the first element of vStrings is the whole value
        // list.
        strings[i] = sSize[0];
        
      } else  {
        // A key that is not found leaves its row in strings null.
        sTempStrings[i] = null;
      }
    }
  }
}
