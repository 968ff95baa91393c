/*
 * Reads a delimited message file line by line and stores each line through the event that matches
 * the line's two-digit type code. processFile parses the code, calls the inherited setEvent only
 * when the code differs from the previous line's, then counts the line and hands it to the
 * inherited processEvent. The field delimiter must be set before processFile runs, because the
 * code is located relative to it.
 */
package com.selberix.xep.sink.lava;

import com.selberix.xep.sink.FileReader;

public class LavaFileReader extends FileReader {
	
    /**
     * Type codes as read from the two digits that processFile parses; all lie between 10 and 35.
     */
    public final static int MESSAGE_TYPE_START_OF_SESSION =    10;
    public final static int MESSAGE_TYPE_END_OF_SESSION =      11;
    public final static int MESSAGE_TYPE_MESSAGE =             12;
    public final static int MESSAGE_TYPE_STATUS =              13;
    public final static int MESSAGE_TYPE_ADD_ORDER =           14;
    public final static int MESSAGE_TYPE_MODIFY_ORDER =        15;
    public final static int MESSAGE_TYPE_DELETE_ORDER =        16;
    public final static int MESSAGE_TYPE_QUOTE_UPDATE =        17;
    public final static int MESSAGE_TYPE_TRADE_UPDATE =        18;
    public final static int MESSAGE_TYPE_TRADE_CANCEL =        19;
    public final static int MESSAGE_TYPE_TRADE_CORRECTION =    20;
    public final static int MESSAGE_TYPE_INDEX =               21;
    public final static int MESSAGE_TYPE_CLOSING_REPORT =      22;
    public final static int MESSAGE_TYPE_SECURITY_MAINTENANCE =23;
    public final static int MESSAGE_TYPE_DIVIDENDS_DETAIL =    24;
    public final static int MESSAGE_TYPE_FILLER =              25;
    public final static int MESSAGE_TYPE_RESET_SESSION =       28;
    public final static int MESSAGE_TYPE_PRICE_LEVEL =         30;
    public final static int MESSAGE_TYPE_ISSUE_DIRECTORY =     31;
    public final static int MESSAGE_TYPE_PARTICIPANT_DIRECTORY = 32;
    public final static int MESSAGE_TYPE_OPENING_REPORT =      34;
    public final static int MESSAGE_TYPE_IMBALANCE =           35;

    
	/**
	 * Opening the file and starting the storage session both happen in the superclass
	 * constructors.
	 */
	public LavaFileReader(String filename, String namespace, String username, String password) 
			throws Exception {
		
		super (filename, namespace, username, password);
	}
	
	/*
	 * Reads through the file and imports every message via the event
	 * matching its message type
	 * @return number of messages processed
	 * @throws Exception
	 */
	public long processFile() throws Exception{
		
		String  message;
        // lastType starts at 0, which matches no constant, so the first line always selects an
        // event.
        int messageType, lastType=0;
        long    count = 0;
 
        // Reading continues from wherever fileReader currently is, so a second pass needs reopen
        // first.
        while ( (message=getMessage())!=null) {          
                
            // the two-digit message type follows the first field delimiter at offset 3
            int start = message.indexOf(this.fieldDelimiter) + 3;
            // If the delimiter first occurs at index 4, the code comes from the characters at 7
            // and 8; a missing delimiter gives index -1, so the code comes from 2 and 3. A
            // non-numeric code or a too-short line throws and ends the import.
            messageType = Integer.parseInt(message.substring(start, start + 2));

            // Repeated lines of one type skip setEvent entirely, and setEvent caches events by
            // event name, so a type seen earlier reuses its PersistentEvent instead of rebuilding
            // its metadata.
            if (lastType != messageType) {
            	if (messageType == MESSAGE_TYPE_TRADE_UPDATE)
            		this.setEvent("test.lava.TradeUpdate","Lava.TradeUpdate");
            	else if (messageType == MESSAGE_TYPE_CLOSING_REPORT)
            		this.setEvent("test.lava.ClosingReport","Lava.ClosingReport");
            	else if (messageType == MESSAGE_TYPE_STATUS) 
            		this.setEvent("test.lava.Status", "Lava.Status");
            	else if (messageType == MESSAGE_TYPE_QUOTE_UPDATE)
            		this.setEvent("test.lava.QuoteUpdate", "Lava.QuoteUpdate");
            	else if (messageType == MESSAGE_TYPE_PRICE_LEVEL)
            		this.setEvent("test.lava.PriceLevel", "Lava.PriceLevel");
            	else if (messageType == MESSAGE_TYPE_ISSUE_DIRECTORY)
            		this.setEvent("test.lava.IssueDirectory", "Lava.IssueDirectory");
            	else if (messageType == MESSAGE_TYPE_RESET_SESSION)
            		this.setEvent("test.lava.ResetSession", "Lava.ResetSession");
            	else if (messageType == MESSAGE_TYPE_START_OF_SESSION)
            		this.setEvent("test.lava.StartOfSession", "Lava.StartOfSession");
            	else if (messageType == MESSAGE_TYPE_END_OF_SESSION)
            		this.setEvent("test.lava.EndOfSession", "Lava.EndOfSession");
            	else if (messageType == MESSAGE_TYPE_MESSAGE)
            		this.setEvent("test.lava.Message", "Lava.Message");
            	else if (messageType == MESSAGE_TYPE_ADD_ORDER)
            		this.setEvent("test.lava.AddOrder", "Lava.AddOrder");
            	else if (messageType == MESSAGE_TYPE_MODIFY_ORDER)
            		this.setEvent("test.lava.ModifyOrder", "Lava.ModifyOrder");
            	else if (messageType == MESSAGE_TYPE_DELETE_ORDER)
            		this.setEvent("test.lava.DeleteOrder", "Lava.DeleteOrder");
            	else if (messageType == MESSAGE_TYPE_TRADE_CANCEL)
            		this.setEvent("test.lava.TradeCancel", "Lava.TradeCancel");
            	else if (messageType == MESSAGE_TYPE_TRADE_CORRECTION)
            		this.setEvent("test.lava.TradeCorrection", "Lava.TradeCorrection");
            	else if (messageType == MESSAGE_TYPE_INDEX)
            		this.setEvent("test.lava.TypeIndex", "Lava.TypeIndex");
            	else if (messageType == MESSAGE_TYPE_SECURITY_MAINTENANCE)
            		this.setEvent("test.lava.SecurityMaintenance", "Lava.SecurityMaintenance");
            	else if (messageType == MESSAGE_TYPE_DIVIDENDS_DETAIL)
            		this.setEvent("test.lava.DividendsDetail", "Lava.DividendsDetail");
            	else if (messageType == MESSAGE_TYPE_FILLER)
            		this.setEvent("test.lava.Filler", "Lava.Filler");
            	else if (messageType == MESSAGE_TYPE_PARTICIPANT_DIRECTORY)
            		this.setEvent("test.lava.ParticipantDirectory", "Lava.ParticipantDirectory");
            	else if (messageType == MESSAGE_TYPE_OPENING_REPORT)
            		this.setEvent("test.lava.OpeningReport", "Lava.OpeningReport");
            	else if (messageType == MESSAGE_TYPE_IMBALANCE)
            		this.setEvent("test.lava.Imbalance", "Lava.Imbalance");
            	
            	// lastType changes even when no branch matched, so a line with an unmapped code
            	// goes to the previously selected event.
            	lastType = messageType;
            }
            // The line is counted before it is stored, so the total includes lines that an event
            // without a projection does not store.
            count++;
            processEvent(message);

        }
  	        
        return count;		
	}	

}
