/*
 * Turns a packed fix content string into a file tree and a status bar summary. The setters supply
 * the raw string, the total download size and the file count. format parses each entry into a tree
 * node with a size in KB and a formatted date, and builds the summary text, which getTree and
 * getStatusBarMessage expose. format must run after setFixContent and before getStatusBarMessage,
 * which otherwise returns null.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.tree.FixContentFileNode;
import com.zallador.fixinstall.app.tree.FixContentTree;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixContentTree;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFormattedFixContent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class FormattedFixContent implements IFormattedFixContent {
    
	private final static IFixLogger logger = LoggerFactory.getLogger(FormattedFixContent.class);

	String fixContent;
	long downloadSize;
	int filesCount;
	FixContentTree tree = new FixContentTree();
	String statusBarMessage;
	
	public void setFixContent(String fixContent) {
		this.fixContent = fixContent;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
	
	public void setFilesCount(int filesCount) {
		this.filesCount = filesCount;
	}
	
	public void format() {
	    //format is <path>+<size>+<timestamp>,...
	    StringTokenizer tokens = new StringTokenizer(fixContent, ",");
	    while (tokens.hasMoreTokens()) {
	        String filePath = null;
	        String size = null;
	        String timestamp = null;
	        String token = tokens.nextToken();
	        token = token.trim();
	        StringTokenizer subTokens = new StringTokenizer(token, "+");
	        filePath = subTokens.nextToken();
	        // Size and timestamp are optional within an entry and stay null when absent; the
	        // formatters then log and fall back to zero.
	        if (subTokens.hasMoreTokens()) size = subTokens.nextToken();
	        if (subTokens.hasMoreTokens()) timestamp = subTokens.nextToken();
	        FixContentFileNode node = tree.addFixContent(filePath);
	        node.setSize(formatFileSize(size));
	        node.setModifiedDate(formatFileDate(timestamp));
	    }
	    
	    StringBuilder buffer = new StringBuilder(38);
	    // For 3 files and 1500 bytes this yields "Files in the package:3   Download size:2 KB".
	    buffer.append("Files in the package:").append(String.valueOf(filesCount))
	    .append("   ")
	    .append("Download size:").append(formatFileSize(downloadSize));
	    statusBarMessage = buffer.toString();
	    
	}
	
	/**
	 * A missing or unparsable size is logged and treated as 0; bytes are rounded up to whole
	 * kilobytes, so 1500 gives 2 KB and 1024 gives 1 KB.
	 */
	private String formatFileSize(String in) {
	    int i = 0;
	    try {
	        i = Integer.valueOf(in);
	    } catch (Exception ex) {
	        logger.error("Exception in format file size with size '" + in + "'." +ex.getMessage());
	    }
	    i = (int)Math.ceil((float)i / 1024);
	    return i + " KB";
	}
	
	private String formatFileSize(long l) {
	    int i = (int)Math.ceil((float)l / 1024);
	    return i + " KB";
	}
	
	/**
	 * The timestamp is read as milliseconds since the epoch; a missing or unparsable one is logged
	 * and the epoch itself is shown, using the default locale's short date and time pattern.
	 */
	private String formatFileDate(String in) {
	    long l = 0;
	    try {
	        l = Long.valueOf(in);
	    } catch (Exception ex) {
	        logger.error("Exception in format file date '" + in + "'." +ex.getMessage());
	    }
	    Date date = new Date(l);
	    SimpleDateFormat formatter = new SimpleDateFormat();
	    return formatter.format(date);
	}


	@Override
	public IFixContentTree getTree() {
		return tree;
	}

    @Override
    public String getStatusBarMessage() {
        return statusBarMessage;
    }
	
	
}
