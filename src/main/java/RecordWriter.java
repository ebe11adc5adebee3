/*
 * Runnable that writes one record to a named RMS store on its own thread, clearing
 * MainScreen.saving only when the write completes.
 */
import javax.microedition.rms.RecordStore;

// Class for writing record in background thread
class RecordWriter implements Runnable {

    private final String nameStr;
    private final int recordID;
    private final byte data[];

    RecordWriter(String name, int id, byte[] recData) {
        nameStr  = name;
        recordID = id;
        data     = recData;
    }

    public final void run() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(nameStr, true);

            // A non-empty store overwrites recordID; an empty one gets the data added as its first
            // record. On failure saving stays set.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(recordID, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            MainScreen.saving = false;
        } catch (Exception e) {
            try { rs.closeRecordStore(); } catch (Exception ex) {}
        }
    }
}
