/*
 * Reads and writes single records in a named record store, opening the store on each call and
 * closing it before returning; the recordStore field only holds the handle from the latest call.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreWrapper {
   private String storeName;
   private RecordStore recordStore;

   public RecordStoreWrapper(String recordName) {
      this.storeName = recordName;
   }

   /**
    * Returns true only if the write succeeded.
    */
   public final boolean saveRecord(int recordId, byte[] data) {
      boolean saved = false;

      try {
         this.recordStore = RecordStore.openRecordStore(this.storeName, true);
      } catch (RecordStoreException e) {
      }

      if (this.recordStore != null) {
         try {
            // An id beyond the record count appends a new record, which takes the next id RMS
            // assigns rather than recordId; otherwise record recordId is overwritten.
            if (this.recordStore.getNumRecords() < recordId) {
               this.recordStore.addRecord(data, 0, data.length);
            } else {
               this.recordStore.setRecord(recordId, data, 0, data.length);
            }

            saved = true;
         } catch (RecordStoreException e) {
         }

         try {
            if (this.recordStore != null) {
               this.recordStore.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      return saved;
   }

   public final byte[] loadRecord(int recordId) {
      byte[] data = null;
      boolean found = false;

      try {
         // Not created if absent, so a missing store yields null.
         this.recordStore = RecordStore.openRecordStore(this.storeName, false);
      } catch (RecordStoreException e) {
      }

      if (this.recordStore == null) {
         return data;
      } else {
         try {
            // Scans ids 1 up to the record count and keeps the one equal to recordId; an id
            // outside that range, or a read error, gives null.
            for(int id = 1; id <= this.recordStore.getNumRecords(); ++id) {
               if (id == recordId) {
                  data = this.recordStore.getRecord(id);
                  found = true;
               }
            }
         } catch (RecordStoreException e) {
         }

         try {
            if (this.recordStore != null) {
               this.recordStore.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         return found ? data : null;
      }
   }
}
