/*
 * Keeps one save slot in memory and mirrors it to the record store profile_state. There, record 1
 * holds, per slot, a used flag, a UTF title, a level and a score, while a used slot's eight stats
 * ints live in a second store named by slotNames. saveSlot and clearSlot change the arrays and
 * then rewrite everything with saveAll. isSlotUsed first reloads from storage through loadAll,
 * which replaces the arrays with what is saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveData {

    /**
     * The single slot's store name is locale string 66 followed by 0, so LocaleManager must be
     * loaded before this class is first used.
     */
    private static String[] slotNames;
    private static int[] slotUsed = new int[1];
    public static String[] slotTitles;
    public static int[] slotLevels;
    public static int[] slotScores;
    public static int[][] slotStats;
    
    public static int currentSlot;

    public static String playerName;
    
    public static int score;
    
    public static int reserved;
    
    static {

        slotNames = new String[1];
        slotTitles = new String[1];
        slotLevels = new int[1];
        slotScores = new int[1];
        slotStats = new int[1][];
        
        // Runs once for the only slot, setting the same defaults that clearSlot restores.
        for (int i = 0; i <= 0; ++i) {
	        slotNames[0] = LocaleManager.getInstance().getString(66) + 0;
        	slotUsed[0] = (0);
        	slotTitles[0] = "_ _ _";
        	slotLevels[0] = 1;
        	slotScores[0] =  0 ;
        	slotStats[0] = new int[] { 0,0,0,0,0,0,0,0 };
        }
        currentSlot = 0;
    }


    /**
     * Returns the stored flag, 1 or 0. Any load failure, including a store with no record yet,
     * gives 0.
     */
    public static int isSlotUsed(int slot) {
        try {
        	if (!loadAll()) return 0;
        	return slotUsed[slot];
        } catch (Exception _ex) {_ex.printStackTrace();}
        return 0;
    }


    public static void saveSlot(int slot, int style, String title, int level, int score) {
            slotUsed[slot] = 1;
            slotTitles[slot] = title;
            slotLevels[slot] = level;
            slotScores[slot] = score;

            try {
            	saveAll();
            } catch (Exception _ex) {_ex.printStackTrace();}
    }

    
    public static void clearSlot(int slot) {
        slotUsed[slot] = 0;

    	slotTitles[slot] = "_ _ _";
    	slotLevels[slot] = 1;
    	slotStats[slot] = new int[] { 0,0,0,0,0,0,0,0 };
    	slotScores[slot] = 0 ;

        try { 
        	saveAll();
        } catch (Exception _ex) {_ex.printStackTrace();}
    }

    /**
     * Opening with create true makes an empty store on first run; there getRecord(1) throws a
     * RecordStoreException and the method returns false with the arrays untouched. A record too
     * short for the fields read ends in an IOException, also false, possibly after some fields
     * were already overwritten.
     */
    public static boolean loadAll() {
    	
    	RecordStore recordStore = null;
    	try {
			recordStore = RecordStore.openRecordStore("profile_state", true);
			
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bais);

            for (int i = 0; i < slotUsed.length; ++i) {
            	slotUsed[i] = in.readInt();
            	slotTitles[i] = in.readUTF();
            	slotLevels[i] = in.readInt();
            	slotScores[i] = in.readInt();
            	// The return value of loadStats is ignored, so a missing stats store leaves the
            	// slot's stats as they were in memory.
            	if (slotUsed[i] == 1) loadStats(i);
            }

            in.close(); bais.close();
		} catch (IOException _ex) {
		  return false; 
		} catch (RecordStoreException _ex) { 
		  return false;
        } finally {
        	try {
        		if (recordStore != null) recordStore.closeRecordStore();
        	} catch (RecordStoreNotOpenException _ex) {
        	} catch (RecordStoreException _ex) {
        	}
        }
		return true;
    }

    
    public static boolean saveAll() {

    	RecordStore recordStore = null;
    	try{
    		try {
    			// Deleting first means the reopened store is new, so setRecord(1) throws and
    			// addRecord creates the record, which gets ID 1 as the first record in a new
    			// store.
    			RecordStore.deleteRecordStore("profile_state");
    		} catch (RecordStoreNotFoundException _ex) { }
    		
			recordStore = RecordStore.openRecordStore("profile_state", true);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            for (int i = 0; i < slotUsed.length; ++i) {
            	out.writeInt(slotUsed[i]);
				out.writeUTF(slotTitles[i]);
				out.writeInt(slotLevels[i]);
				out.writeInt(slotScores[i]);
				// Stats are written only when the slot is marked used; the call passes
				// currentSlot, which is 0 for the single slot here.
				if (slotUsed[i] == 1) {
				  try {
					saveStats(currentSlot);
				  } catch (Exception _ex) {_ex.printStackTrace();}
				}
            }

            out.flush();
            byte[] bytes = buffer.toByteArray();
			try {
	            recordStore.setRecord(1, bytes, 0, bytes.length);
			} catch (InvalidRecordIDException _ex) {
	            recordStore.addRecord(bytes, 0, bytes.length);
			}

            out.close(); buffer.close();
		} catch (IOException _ex) {
		  return false; 
		} catch (RecordStoreException _ex) { 
		  return false;
        } finally {
        	try {
        		if (recordStore != null) recordStore.closeRecordStore();
        	} catch (RecordStoreNotOpenException _ex) {
        	} catch (RecordStoreException _ex) {
        	}
        }
		return true;
    }

    private static boolean loadStats(int slot) {

    	RecordStore recordStore = null;
    	try {
			recordStore = RecordStore.openRecordStore(slotNames[slot], true);
			
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bais);

            for (int i = 0; i < slotStats[slot].length; ++i) {
            	slotStats[slot][i] = in.readInt();
            }

            in.close(); bais.close();
		} catch (IOException _ex) {
		  return false; 
		} catch (RecordStoreException _ex) { 
		  return false;
        } finally {
        	try {
        		if (recordStore != null) recordStore.closeRecordStore();
        	} catch (RecordStoreNotOpenException _ex) {
        	} catch (RecordStoreException _ex) {
        	}
        }
		return true;
    }
    
    private static boolean saveStats(int slot) {

    	RecordStore recordStore = null;
    	try{
    		try {
    			RecordStore.deleteRecordStore(slotNames[slot]);
    		} catch (RecordStoreNotFoundException _ex) { }
    		
			recordStore = RecordStore.openRecordStore(slotNames[slot], true);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            
            for (int i = 0; i < slotStats[slot].length; ++i) {
            	out.writeInt(slotStats[slot][i]);
            }

            out.flush();
            byte[] bytes = buffer.toByteArray();
			try {
	            recordStore.setRecord(1, bytes, 0, bytes.length);
			} catch (InvalidRecordIDException _ex) {
	            recordStore.addRecord(bytes, 0, bytes.length);
			}

            out.close(); buffer.close();
		} catch (IOException _ex) {
		  return false; 
		} catch (RecordStoreException _ex) { 
		  return false;
        } finally {
        	try {
        		if (recordStore != null) recordStore.closeRecordStore();
        	} catch (RecordStoreNotOpenException _ex) {
        	} catch (RecordStoreException _ex) {
        	}
        }
		return true;
    }

}
