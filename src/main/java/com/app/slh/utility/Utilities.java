package com.app.slh.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Utilities {
	/**
	 * Google Play services availability is not checked; always reports it as available.
	 * @param context app context
	 * @return always true
	 */
	public static boolean isGooglePlayAvailable(Context context) {
		return true;
		
	}
	
	/**
	 * Returns the parent directory from a file URI
	 * @param uri
	 * @return
	 */
	public static String parseParentDirectory(String uri)
	{
		if (uri.isEmpty()) return "";
		
		// Drops the last segment and then the trailing slash. Example: "/a/b/c.txt" splits into
		// "", "a", "b", "c.txt" and gives "/a/b".
		String paths[] = uri.split("/");
		String parentDirectory = "";
		
		for (int i = 0; i < paths.length - 1; i++)
			parentDirectory += paths[i] + "/"; 

		return parentDirectory.isEmpty() ? "" : parentDirectory.substring(0, parentDirectory.length() - 1);
	}
	
	public static int safeLongToInt(long l) {
	    // Throws instead of truncating when the value is outside int range.
	    if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
	        throw new IllegalArgumentException
	            (l + " cannot be cast to int without changing its value.");
	    }
	    return (int) l;
	}
	
	   /**
     * Translates a letter representation of a key to a number representation.
     * @param key The key to translate.
     * @return Number representation of the key.
     */
    private static int getNumberRepresentationOfKey(char key) {

        int result;

        // Parse the key triad enum to a number for math
        switch (key) {
            // Maps C through B to 1 through 7, so transposing is wraparound arithmetic over the
            // seven letters. Any other character yields -999.
            case 'A':
                result = 6;
                break;
            case 'B':
                result = 7;
                break;
            case 'C':
                result = 1;
                break;
            case 'D':
                result = 2;
                break;
            case 'E':
                result = 3;
                break;
            case 'F':
                result = 4;
                break;
            case 'G':
                result = 5;
                break;
            default:
                result = -999;
        }

        return result;

    }
    
    /**
     * Translates number representation of key to letter-based presentation.
     * @param input
     * @return
     */
    private static String getKeyFromNumberRepresentationOfKey(int input){
        // Values outside 1 through 7 yield a single space.
        String result = " ";
        switch (input){
            case 1:
                result="C";
                break;
            case 2:
                result="D";
                break;
            case 3:
                result="E";
                break;
            case 4:
                result="F";
                break;
            case 5:
                result="G";
                break;
            case 6:
                result="A";
                break;
            case 7:
                result="B";
                break;
        }
        return result;
    }
    
    /**
     * Moves only the first letter by stepToMove letter positions. A single wrap of 7 keeps the
     * result within 1 through 7 only while stepToMove is within -7 through 7. Example: "A" with
     * step 2 gives 6 + 2 = 8, which wraps to 1, "C".
     */
    public static String transposeKey(String key, int stepToMove) {
        
        String trimmedKey = key == null ? "" : key.trim();
        if (key == null || trimmedKey.isEmpty() || key.length()==0){
            return key;
        }
        
        // Get key as a number
        int tempNumber = getNumberRepresentationOfKey(trimmedKey.charAt(0));

        // Fit to new key
        tempNumber = tempNumber + stepToMove;
        if (tempNumber > 7){
            tempNumber = tempNumber-7;
        }
        if (tempNumber < 1){
            tempNumber = tempNumber+7;
        }

        // Convert back to letter based notation and return
        String finalKey = getKeyFromNumberRepresentationOfKey(tempNumber);
        // The whole key is the case-insensitive pattern, so the match covers the entire string.
        // The result is only the new letter: "Am" with step 2 becomes "C".
        String targetKey = String.format("(?i)%s",key);
        key = key.replaceFirst(targetKey,finalKey);

        return key;

    }
    
    /**
     * Hours appear only when nonzero, minutes are not padded, and seconds are padded to two
     * digits. Example: 3,725,000 ms gives "1:2:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";
         
        // Convert total duration into time
           int hours = (int)( milliseconds / (1000*60*60));
           int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
           int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
           // Add hours if there
           if(hours > 0){
               finalTimerString = hours + ":";
           }
          
           // Prepending 0 to seconds if it is one digit
           if(seconds < 10){ 
               secondsString = "0" + seconds;
           }else{
               secondsString = "" + seconds;}
          
           finalTimerString = finalTimerString + minutes + ":" + secondsString;
          
           // return timer string
           return finalTimerString;
    }
    
    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = 0.0;
         
        // Both durations are cut to whole seconds before dividing. Example: 30,500 of 120,000 ms
        // gives 30 / 120, which is 25.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
         
        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100.0;
         
        // return percentage
        return percentage.intValue();
    }
     
    /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public int progressToTimer(int progress, int totalDuration) {
        // The total is cut to whole seconds first, so the result is a multiple of 1000. Example:
        // progress 25 of 185,500 ms gives 185 s, then 46.25, then 46, so 46,000.
        totalDuration = totalDuration / 1000;
        int currentDuration = 0;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);
         
        // return current duration in milliseconds
        return currentDuration * 1000;
    }
    
    /**
     * Creates the folder and any parents, then writes the content as UTF-8 to "FileName.FileType",
     * overwriting any existing file. Returns "" on IOException.
     */
    public static String saveStringToFile(String FileName, String FileType, String destinationFolder, String contenidoFichero) {
		
		
		String archivo = "";
		// comprobar si existe ruta, sino crearla
		File mFile = new File(destinationFolder);
		mFile.mkdirs();
		
		// Nombre del archivo
    	archivo = String.format("%s.%s", FileName, FileType) ;
        FileOutputStream saveFileOutputStream;
        File todown = new File(mFile, archivo);
		try {

			todown.createNewFile();
			saveFileOutputStream = new FileOutputStream(todown);
			
	        OutputStreamWriter myOutWriter =new OutputStreamWriter(saveFileOutputStream, "UTF-8");
	        myOutWriter.append(contenidoFichero);
	        myOutWriter.close();
	        saveFileOutputStream.close();
	        
	        // No separator is inserted, so destinationFolder must end with "/" for this to be a
	        // usable path.
	        archivo = destinationFolder + archivo;
		} catch (IOException e) {
			archivo = "";
			e.printStackTrace();
		}
		return archivo;
	}

}
