/*
 * Manages the charge points of a MIDlet. It reads each point's setting through
 * ScoreRankScreen.lookupText and keeps one flag byte per point plus a 32-bit checksum in record 1
 * of a record store named after the MIDlet. The constructor reads the two ids and then loads or
 * builds that record. getPointDescription is the only place that sets price; it also builds the
 * price prompt. startCharge builds the payload and starts an SmsSender thread, which reaches this
 * object's private state through the static accessors at the end. A non-null static errorMessage
 * blocks any charge.
 */
import javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChargeManager {
   /**
    * Prompt text split around the price, which getPointDescription inserts between the two parts.
    */
   private static String[] messageParts = new String[]{"温馨提示：只需支付费用", "元，即可享受更多更精彩的内容，请您确认是否付费？"};
   private String shortName;
   private RecordStore recordStore;
   private int price;
   private String tbId;
   private String loginId;
   private String serviceCode;
   private int chargePoint;
   private MIDlet midlet;
   private String payload;
   private SmsSender worker;
   /**
    * Reset to false by startCharge; nothing else in this class writes it.
    */
   public static boolean stopped;
   /**
    * In the constructor only the first error code is kept; getPointDescription overwrites it, and
    * startCharge does nothing while it is set.
    */
   public static String errorMessage = null;
   /**
    * Little-endian int stored in the four bytes after the flags; 0 in a freshly built record.
    */
   private int checksum;
   private byte[] flags;

   /**
    * A missing TBid or LoginId records its error code only if none is set yet, and serviceCode is
    * set only when both ids are found; the record is loaded either way.
    */
   public ChargeManager(MIDlet midlet) {
      this.midlet = midlet;
      this.tbId = ScoreRankScreen.lookupText("TBid");
      if (this.tbId == null) {
         if (errorMessage == null) {
            errorMessage = "错误407";
         }
      } else {
         this.loginId = ScoreRankScreen.lookupText("LoginId");
         if (this.loginId == null) {
            if (errorMessage == null) {
               errorMessage = "错误408";
            }
         } else {
            this.serviceCode = "1060000000";
         }
      }

      this.loadRecords();
   }

   private void loadRecords() {
      try {
         this.shortName = "~" + this.midlet.getAppProperty("MIDlet-Name");
      } catch (Exception e) {
      }

      String info;
      // Names longer than 8 characters are cut to 8, e.g. ~ABCDEFGHIJ becomes ~ABCDEF~.
      if (this.shortName.length() > 8) {
         this.shortName = String.valueOf(this.shortName.substring(0, 7)) + "~";
      }

      // Ends one past the last configured charge point
      int pointCount = 0;

      do {
         info = ScoreRankScreen.lookupText("计费点_信息_" + pointCount++);
      } while(info != "");

      try {
         this.recordStore = null;
         // Created if absent; a failure leaves recordStore null and the flags unloaded.
         this.recordStore = RecordStore.openRecordStore(this.shortName, true);
      } catch (RecordStoreException e) {
      }

      if (this.recordStore != null) {
         try {
            this.flags = null;
            this.flags = this.recordStore.getRecord(1);
         } catch (RecordStoreException e) {
         }

         // Record layout: one flag byte per charge point, then a little-endian int
         if (this.flags != null && this.flags.length == pointCount + 4) {
            // A stored record is used only when its length is pointCount + 4; e.g. trailing bytes
            // 0x10 0x27 0 0 give 16 + 39*256 = 10000.
            this.checksum = 0;

            for(int i = 0; i < 4; ++i) {
               this.checksum |= (this.flags[pointCount + i] & 255) << (i << 3);
            }
         } else {
            // Otherwise the flags are rebuilt with every point set to 1 and a zero checksum, then
            // written as record 1: replaced when the store has records, appended when it is empty,
            // where RMS gives the first record id 1.
            this.flags = new byte[pointCount + 4];

            for(int i = 0; i < pointCount; ++i) {
               this.flags[i] = 1;
            }

            this.checksum = 0;

            try {
               if (this.recordStore.getNumRecords() > 0) {
                  this.recordStore.setRecord(1, this.flags, 0, this.flags.length);
               } else {
                  this.recordStore.addRecord(this.flags, 0, this.flags.length);
               }
            } catch (RecordStoreException e) {
            }
         }

         try {
            if (this.recordStore != null) {
               // The store is closed here but the field keeps the reference; setRecordStore lets
               // another class replace it.
               this.recordStore.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }
      }

   }

   public final boolean isWorkerAlive() {
      // False when no charge was started or after releaseWorker.
      return this.worker == null ? false : this.worker.isAlive();
   }

   /**
    * The setting must hold a price, a comma and more text after it; a missing or trailing comma,
    * or an unparsable price, stores the error code in errorMessage and also returns it. On success
    * a non-positive flag for the point is raised to 1.
    */
   public final String getPointDescription(int point) {
      String info;
      if ((info = ScoreRankScreen.lookupText("计费点_信息_" + point)) == "") {
         errorMessage = null;
         errorMessage = "错误405";
         return "错误405";
      } else {
         int commaIndex;
         if ((commaIndex = info.indexOf(",")) != -1 && commaIndex != info.length() - 1) {
            info = info.substring(0, commaIndex).trim();

            try {
               // Prices below 1 are raised to 1.
               this.price = Math.max(1, Integer.parseInt(info));
            } catch (NumberFormatException e) {
               errorMessage = null;
               errorMessage = "错误406";
               return "错误406";
            }

            if (this.flags[point] <= 0) {
               this.flags[point] = 1;
            }

            // Price is given in fen; shown as yuan with two decimals
            info = String.valueOf(messageParts[0]) + this.price / 100 + "." + this.price / 10 % 10 + this.price % 10 + messageParts[1];
            // For price 1050 the parts are 10, 5 and 0, giving 10.50; for price 5 they give 0.05.
            return info;
         } else {
            errorMessage = null;
            errorMessage = "错误406";
            return "错误406";
         }
      }
   }

   public final byte getFlag(int point) {
      return this.flags[point];
   }

   /**
    * With ids T and L, a setting "200, ABC" gives payload T#L#ABC; any earlier worker reference is
    * dropped before a new SmsSender starts with this manager.
    */
   public final void startCharge(int point) {
      if (errorMessage == null) {
         stopped = false;
         this.chargePoint = point;
         String info = ScoreRankScreen.lookupText("计费点_信息_" + point);
         // Without a comma indexOf gives -1, so the whole setting goes into the payload.
         int valueStart = info.indexOf(",") + 1;
         int length = info.length();
         this.payload = String.valueOf(this.tbId) + "#" + this.loginId + "#" + info.substring(valueStart, length).trim();
         this.worker = null;
         (this.worker = new SmsSender(this, (byte)0)).start();
      }
   }

   public final void releaseWorker() {
      this.worker = null;
   }

   /**
    * These static accessors give SmsSender and other classes in the package access to private
    * state.
    */
   static String getShortName(ChargeManager manager) {
      return manager.shortName;
   }

   static RecordStore getRecordStore(ChargeManager manager) {
      return manager.recordStore;
   }

   static int getChecksum(ChargeManager manager) {
      return manager.checksum;
   }

   static byte[] getFlags(ChargeManager manager) {
      return manager.flags;
   }

   static int getChargePoint(ChargeManager manager) {
      return manager.chargePoint;
   }

   static int getPrice(ChargeManager manager) {
      return manager.price;
   }

   static void setRecordStore(ChargeManager manager, RecordStore recordStore) {
      manager.recordStore = recordStore;
   }

   static void setChecksum(ChargeManager manager, int checksum) {
      manager.checksum = checksum;
   }

   static String getServiceCode(ChargeManager manager) {
      return manager.serviceCode;
   }

   static String getPayload(ChargeManager manager) {
      return manager.payload;
   }
}
