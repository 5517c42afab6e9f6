package com.zallador.fixinstall.shared.actions.mws;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

public class MergeUtil {

	public static void mergeFiles(File outputFile, ArrayList<String> fixFileContent, ArrayList<String> cxFileContent) throws Exception{
				
		Writer output = new BufferedWriter(new FileWriter(outputFile));
		
		// Merges the fix lines into cxFileContent in place; the caller's list is changed and is
		// what gets written.
		mergeLists(fixFileContent, cxFileContent);	
	    
	    for(int i=0; i < cxFileContent.size(); i++){
	    	  output.write(cxFileContent.get(i));
		      // Always writes "\n", unlike writeListToFile which uses the platform line separator.
		      output.write("\n");  
	     }
	     //flush and close the buffer
	     output.flush();
	     output.close();
			}
		
	public static void loadFileContent(File file, ArrayList<String> fileContent)
	{
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));

			// read the whole file content into the list
			String srcLine = null;
			// Appends to the given list without clearing it; on a read error the list keeps the
			// lines read so far.
			while ((srcLine = reader.readLine()) != null) {
				fileContent.add(srcLine);
			}
			if(reader!=null)
				reader.close();
			} catch (Exception e) { e.printStackTrace(); }
	}
	
	private static void mergeLists(ArrayList<String> fixFileContent, ArrayList<String> cxFileContent)
	{
		
		for(int i=0; i < fixFileContent.size(); i++){
			       
			//-- Fetch the line at ith position from the Fixed File
			String fixCntLine = fixFileContent.get(i);
			
			//-- Check if the Customised File contains the line fetched
			if(cxFileContent.contains(fixCntLine))
			{
				
				//-- If yes, fetch the index of the matching line in the Customized file
				int tgtInitialIndx = cxFileContent.indexOf(fixCntLine);
				
				//-- Now search for an exact matching line in the customized file
				int tgtIndex = findExactLine(fixFileContent,
						i, cxFileContent, tgtInitialIndx);
				
				//-- If no such line found, then call for inserting the line into target file
				if(tgtIndex == -1){
					handleNoMatch(fixFileContent, cxFileContent, i, fixCntLine);
				}
			}
			else{
				//-- Line not found in customized file, insert into target file
				handleNoMatch(fixFileContent, cxFileContent, i, fixCntLine);
			}
		}
	}
	
	private static void handleNoMatch(ArrayList<String> fixFileContent,
			ArrayList<String> cxFileContent, int i, String fixCntLine) {
		try{
			int prevFixLineIndx = findPreviousNonEmptyLine(fixFileContent, i);
			int nextFixLineIndx = findNextNonEmptyLine(fixFileContent, i);
			//-- Here check if the line contains ENV variable declaration
			//-- If yes, replace the cx setting with the fixed setting
			int matchIdx = checkVariableSetting(fixCntLine, 
					prevFixLineIndx, nextFixLineIndx, cxFileContent);
			// Replacement is tried before insertion: first a same-named variable setting, then a
			// line differing only in near-identical words.
			if(matchIdx > -1){
				cxFileContent.set(matchIdx, fixCntLine);
			}
			else if((matchIdx=findInlineChanges(fixCntLine, cxFileContent))>-1){
				cxFileContent.set(matchIdx, fixCntLine);
			}
			else {
				// When the fix position lies past the target's end, the line is appended instead
				// of placed by context.
				if(i > cxFileContent.size()){
					cxFileContent.add(fixCntLine);
				}
				else if(prevFixLineIndx+1 >= cxFileContent.size()){
					cxFileContent.add(fixCntLine);	
				}
				else{
					// Inserts after the target line at the fix line's previous non-blank index;
					// errors, including the no-anchor exception, are printed and the line is
					// dropped.
					insertIntoTargetFile(fixFileContent, i, cxFileContent, prevFixLineIndx+1);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();	
		}
	}
	
	private static void insertIntoTargetFile(ArrayList<String> srcList, int secIndx, ArrayList<String> tgtList, int tgtIndx) throws Exception
	{
		String srcCntLine = srcList.get(secIndx);
		    		
		//-- 1. check if the prev line from src matches tgtLine
		
		int prevSrcLineIndx = findPreviousNonEmptyLine(srcList, secIndx);
		String prevSrcLine = srcList.get(prevSrcLineIndx);
		
	    String prevTgtLine = tgtList.get(tgtIndx);
	    
	    // Context rule 1: the target line at tgtIndx equals the fix line's predecessor, so insert
	    // right after it.
	    if(prevSrcLine!=null && prevSrcLine.equals(prevTgtLine)){
	    	tgtList.add(tgtIndx+1, srcCntLine);
	    	return;
	    }
	    	    
		//-- 2. Check if the src prev line matches with the tgt line before tgtIndx
		
	    int prevTgtLineIndx = findPreviousNonEmptyLine(tgtList, tgtIndx);
	    prevTgtLine = tgtList.get(prevTgtLineIndx);
	    
	    if(prevSrcLine!=null && prevSrcLine.equals(prevTgtLine)){
	    	tgtList.add(tgtIndx, srcCntLine);
	    	
	    	return;
	    }
	    
	    //-- 3. Check if the src prev line matches with the tgt line after tgtIndx
	    prevTgtLineIndx = findNextNonEmptyLine(tgtList, tgtIndx);
	    prevTgtLine = tgtList.get(prevTgtLineIndx);
	    
	    if(prevSrcLine!=null && prevSrcLine.equals(prevTgtLine)){
	    	// Context rule 3: the anchor is after tgtIndx, so insert right after the anchor found
	    	// by the blank-skipping search.
	    	tgtList.add(prevTgtLineIndx+1, srcCntLine);
	    	return;
	    }
	    
	    throw new Exception("Could not insert fix line: "+ srcCntLine);
	}
	
	/// Here check if the lines preceeding and succeeding the fixCntLine also
	    /// 	are available in the targetfile
	private static int findExactLine(
	ArrayList<String> srcList, int srcIndx, ArrayList<String> tgtList, int tgtIndx)
	{
		String srcCntLine = srcList.get(srcIndx);
	    		
		// Scans from the first occurrence onward, so duplicates of the fix line later in the
		// target are also tried.
		for(int j=tgtIndx; j < tgtList.size(); j++){
	    		
    		if(srcCntLine.equals(tgtList.get(j))){
    			
    			int prevSrcLineIndx = findPreviousNonEmptyLine(srcList, srcIndx);
    			int prevTgtLineIndx = findPreviousNonEmptyLine(tgtList, j);
    			String prevSrcLine = srcList.get(prevSrcLineIndx);
        	    String prevTgtLine = tgtList.get(prevTgtLineIndx);
        	    
        	    int nextSrcLineIndx = findNextNonEmptyLine(srcList, srcIndx);
    			int nextTgtLineIndx = findNextNonEmptyLine(tgtList, j);
    			String nextSrcLine = srcList.get(nextSrcLineIndx);
        	    String nextTgtLine = tgtList.get(nextTgtLineIndx);

    			
        	    // A candidate counts as exact when either its previous or its next non-blank
        	    // neighbour matches the fix file, not both.
        	    if((prevSrcLine==null && prevSrcLine==prevTgtLine) ||
        	    	  (prevSrcLine!=null && prevSrcLine.equals(prevTgtLine))  ||
        	    	  (nextSrcLine==null && nextSrcLine==nextTgtLine) ||
          	    	  (nextSrcLine!=null && nextSrcLine.equals(nextTgtLine))){
        	    	return j;
        	    }
    		}
    	}
		
		//-- Return -1 if no exact match found
		return -1;
	}
	
	
        private static int findPreviousNonEmptyLine(ArrayList<String> file, int index)
        {
                      String line=null;
                      // Walks back to the nearest non-blank line; at index 0 the loop ends and
                      // index 0 is returned even if that line is blank.
                      while (index>0 && ((line == null) ||
                              (line.trim()).equals(""))){
                              index--;
                              line = file.get(index);
                      }

                      // line is compared by reference here, so a blank line found by the walk
                      // still returns its index rather than -1.
                      return ((line=="")?-1:index);
        }

        private static int findNextNonEmptyLine(ArrayList<String> file, int index)
        {
                      String line=null;
                      int limit = file.size()-1;
                      // Walks forward to the nearest non-blank line and stops at the last index,
                      // which is then returned even if blank.
                      while (index < limit && ((line == null) ||
                              (line.trim()).equals(""))){
                              index++;
                              line = file.get(index);
                      }

                      return ((line=="")?-1:index);
                      
        }
	
	public static boolean lazyWordMatch(String word1, String word2){
		
		/// first find the degree of similarities between these two words
		int pos = 0;
		int len = 1;
		int highestMatch = -1;
		while(pos < word1.length()){
			
			// Grows the window from pos while word1[pos,len) still occurs in word2, so len-pos
			// ends one past the longest match found from this start unless it stops at word1's
			// end.
			while(word2.indexOf(word1.substring(pos, len))>-1 && len < word1.length()){
				len++;
			}
			int matchingSeqLen = len-pos;
			highestMatch = (highestMatch<matchingSeqLen?matchingSeqLen : highestMatch);
			pos++;
			len = pos + 1;
		}
		
		int wordLen = (word1.length() > word2.length()? word1.length() : word2.length());
		// The longest shared run must beat 70% of the longer word, truncated: for lengths 5 and 8,
		// 8*0.7 gives 5, so a run of at least 6 is needed.
		int acceptableDegree = (int)(wordLen*0.7);
		
		return highestMatch > acceptableDegree;
	}
	
	/// This method checks for the pattern i.e declaration of ENV VARIBLES
	/// Returns the index of that variable in the tgtFileCnt
	private static int checkVariableSetting(String srcLine, int prevLineIndx, int nextLineIndx, ArrayList<String> tgtFileCnt) {
		
		// Only plain assignments qualify; lines holding == or != are comparisons, not settings.
		if(srcLine.indexOf("=")>-1 && (srcLine.indexOf("==")<0 && srcLine.indexOf("!=")<0))
		{
			String prevLine = prevLineIndx < tgtFileCnt.size() ? tgtFileCnt.get(prevLineIndx) : "";
			String nextLine = nextLineIndx < tgtFileCnt.size() ? tgtFileCnt.get(nextLineIndx) : "";
			
			String []words = srcLine.split("=");
			// The name is everything before the first '=', spacing included, so "A=1" and "A =1"
			// do not match.
			String srcVarName = words[0];
			
			for(int i=0; i < tgtFileCnt.size(); i++){
				String tgtLine = tgtFileCnt.get(i);
				if(tgtLine.indexOf("=")>-1 && (tgtLine.indexOf("==")<0 && tgtLine.indexOf("!=")<0)){
					String[] tgtWords = tgtLine.split("=");
					
					if(srcVarName.equals(tgtWords[0])){
						// prevLine and nextLine come from the target list but were located by
						// index in the fix file; a setting next to if/fi is not replaced.
						if(!nextLine.startsWith("fi") && !prevLine.startsWith("if")){
							return i;
						}
					}
				}
			}
			
			return -1;
		}
		
		return -1;
	}
	
	/// This method tries to find the line with which the fix line can be matched
	
	private static int findInlineChanges(String srcLine, ArrayList<String> tgtFileCnt){
		
		int counter=0;
		int highiestMatch = 0;
		int matchingIndex = -1;
		boolean isMatched=false;
		
		String []words = srcLine.split(" ");
		for(int i=0; i<tgtFileCnt.size(); i++){
			counter=0;
			String tgtLine = tgtFileCnt.get(i);
			String []tgtWords = tgtLine.split(" ");
			for(int j=0; j < words.length; j++){
				isMatched = false;
				for(int k=0; k < tgtWords.length; k++){
					
					if(words[j].equals(tgtWords[k])){
						counter++;
						// Blanks the matched target word so one target word cannot satisfy two
						// source words in the same line.
						tgtWords[k]="";
						isMatched = true;
						break;
					}
					
				}
				if(!isMatched){
					for(int k=0; k < tgtWords.length; k++){
						if(tgtWords[k].equals("")){
							continue;
						}
						// Fuzzy matches do not blank the target word, so one target word may count
						// for several source words.
						if(lazyWordMatch(words[j], tgtWords[k])){
							counter++;
							break;
						}
					}
				}
			}
			if(counter > highiestMatch){
				highiestMatch = counter;
				matchingIndex = i;
			}
		}
		if(matchingIndex !=-1){
			String theMatchedLine = tgtFileCnt.get(matchingIndex);
			int matchedLineWordCnt = theMatchedLine.split(" ").length;
			int lineLen = words.length>matchedLineWordCnt?words.length:matchedLineWordCnt;
			// The best line is accepted only when every word of the longer of the two lines is
			// counted, so extra or missing words reject it.
			if(lineLen==highiestMatch)
				return matchingIndex;
		}
		return -1;
	}
	
	public static void partialMerge(File outputFile, ArrayList<String> fixFileContent, ArrayList<String> cxFileContent) {
		int i;
		String javahomeSetting = null;
		// Only the first JAVA_HOME setting in the customised file is carried over.
		for (String firstCxEntry : cxFileContent) {
		    if(firstCxEntry.startsWith("set JAVA_HOME") || firstCxEntry.startsWith("JAVA_HOME="))
		    {
		        javahomeSetting = firstCxEntry;
		        break;
		    }
		}
		if(javahomeSetting == null)
		{
		    return;
		}
		
		// Replaces only the first commented-out JAVA_HOME line in the fix content; without one the
		// fix content is unchanged.
		for(i=0; i < fixFileContent.size(); i++){
			String firstFixEntry = fixFileContent.get(i);
			if(firstFixEntry.startsWith("rem set JAVA_HOME") || firstFixEntry.startsWith("# JAVA_HOME"))
			{
				fixFileContent.set(i, javahomeSetting);
				break;
			}
		}
	}
	
	/**
	  * Copies source file to target file.
	  * If the target file does not exist, it is created
	  */
	public static void copy(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, which ends the copy.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Writes all the content of the list to the file
	 * @param list
	 * @param file
	 * @throws IOException
	 */
    public static void writeListToFile(ArrayList<String> list, File file) throws IOException {
	PrintWriter writer = new PrintWriter(file);

	for(int i = 0; i < list.size(); i++) {
	    writer.write(list.get(i));
	    writer.write(System.getProperty("line.separator")); 
	}
	writer.close();
    }
	
}
