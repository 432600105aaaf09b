package iaik.pki.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Returns null when attribute does not occur. That first check is case-sensitive, but the
	 * matching below ignores case. Each piece starts one character after a match, and empty pieces
	 * are dropped: "a,,b," split by "," gives {"a", "b"}.
	 */
	public static String[] splitStringByAttribute(String string, String attribute){
		
		if((string.indexOf(attribute)) == -1){
			return null;
		}
		
		List indizes = new ArrayList();
		indizes.add(new Integer(-1));
		
		int length = attribute.length();
		
		int lastIdx = string.lastIndexOf(attribute);
		// Stops before lastIdx, which is added once below, so the last match is never listed twice
		// and i+length stays inside the string.
		for(int i=0; i < lastIdx; i++){
			if(string.substring(i,i+length).equalsIgnoreCase(attribute)){
				indizes.add(new Integer(i)); 
			}
		}
		indizes.add(new Integer(lastIdx));
		indizes.add(new Integer(string.length()));
		
		String[] tmpReturnString = new String[indizes.size()-1];
		int useLessElementCounter = 0;
		for(int i=0; i<indizes.size()-1 ; i++){
			
			int idx = ((Integer)indizes.get(i)).intValue();
			int idxPlusOne = ((Integer)indizes.get(i+1)).intValue();
			tmpReturnString[i] = string.substring(idx+1,idxPlusOne);
			if(tmpReturnString[i].equals("")){
				useLessElementCounter++;
			}
			
		}
		
		String[] returnString = new String[tmpReturnString.length - useLessElementCounter];
		int returnStringCounter = 0;
		for(int i=0; i< tmpReturnString.length; i++){
			
			if(!tmpReturnString[i].equals("")){
				returnString[returnStringCounter] = tmpReturnString[i];
				returnStringCounter++;
			}
		}
				 
		return returnString;
	}
	
	 /**
	  * True only for null; an empty string gives false.
	  */
	 public static boolean isAnEmptyString(String string){
         
         boolean result=false;
                 if(string == null){
              		   result = true;
              	   }
                  
                 return result;
    }
   
    public static int attributeCount(String string, String attribute){
   	 
   	 int counter = 0;
   	 for(int i=0; i < string.length(); i++){
   		 // Only the first character of attribute is counted, so "ab" counts every 'a'.
   		 if(string.charAt(i) == attribute.charAt(0)){
   			 counter++;
   		 }
   	 }
   	 
   	 return counter;
    }
    
    
   public static String replaceAll(String s, String search, String replace){
   		StringBuffer sb = new StringBuffer();
		int i = 0, j = 0, len = search.length();
		// Matches are taken left to right without overlap, and scanning resumes after each match,
		// so replace is never searched again: "aaa" with "aa" replaced by "b" gives "ba".
		while (j > -1) {
			j = s.indexOf(search, i);
			if (j > -1) {
				sb.append(s.substring(i, j));
				sb.append(replace);
				i = j + len;
			}
		}
		sb.append(s.substring(i, s.length()));
		return sb.toString();
   		
   }

   /**
	 * Removes multiple blanks (sequences of space chars) from the specified 
	 * <code>String</code> so that it contains the same <code>String</code>
	 * with all multiple blanks reduced to one blank. Blanks at the
	 * start or at the end of the specified <code>String</code> are removed.
	 *  
	 * @param s the string to remove the multiple blanks from
	 * @return the string with removed multiple blanks
	 * @throws NullPointerException if the specified string <code>s</code> is null.
	 */
public static String removeMultipleBlanks(String s) {
  if (s == null)
    throw new NullPointerException(
      "Argument \"s\" must not be null.");
  
  if (s.length() == 0)
    return "";
    
  s = s.trim();
  
  if (s.length() == 0)
    return "";
  
  StringBuffer sb = new StringBuffer(s.length());
  
  char prevChar = s.charAt(0);
  // the loop below only reaches the last character as look-ahead
  char succChar = s.length() > 1 ? s.charAt(s.length() - 1) : '\\';
  sb.append(prevChar);
  
  int i;
  // the last character is handled after the loop via succChar
  	int l = s.length() - 1;
  for(i=1; i<l; i++) {
	    char c = s.charAt(i);
	    // Blanks are never appended here. One blank is inserted before the next non-blank
	    // character, so runs collapse: "CN=A   B,O=C" gives "CN=A B,O=C".
	    if(c == ' ') {
	      // A blank right after '=' is dropped and prevChar stays '=', so "CN= X" becomes "CN=X".
	      if(prevChar != '=') { // multiple blank
        	prevChar = c;
      	}
    } else {
    	if(c != ',' && c != '\\' && prevChar == ' ') {  // no space is added before a ',' as in "CN=SWISSSIGN CA 2001 VSS 1  , O=SwissSign AG, C=CH"
      		sb.append(' ');
      }
      if(c == '\\' && s.charAt(i+1) == ' '){ // do not add the '\' for a case like this: O=SwissSign\ AG
      	i++;
      	prevChar = ' '; // the escaped blank is added before the next character
      } else {
      	sb.append(c);
        prevChar = c;
      }
    }
  }
  
  if (succChar != '\\') { // last character was no multiple blank
    if (prevChar == ' ' && succChar != ',') {
      sb.append(' ');
    }
    sb.append(succChar);
  }
  
  return sb.toString();
}
}
