/*
 * Keeps five score strings in a record store, one record each, encoded with writeUTF. The
 * constructor opens or creates the store and adds five zero strings when it has no records, so
 * record IDs 1 to 5 exist; readScores and writeScore address records by those IDs, and close ends
 * use of the store. Each method catches and ignores any exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreStore {
    private RecordStore store = null;
    RecordEnumeration records = null;
	
    public ScoreStore() {
        try {
            store = RecordStore.openRecordStore("StarScoresXYZ", true);
            records = store.enumerateRecords(null, null, true);
            // Only an empty store is seeded, so scores already saved are kept across launches.
            if (!records.hasNextElement()) {
                appendScore("000000");
                appendScore("000000");
                appendScore("000000");
                appendScore("000000");
                appendScore("000000");
            }
        } catch (Exception e) {
        }
    }

    public String[] readScores() {
        String[] values = new String[5];
        int idx = 0;
        try {
            // The enumeration only counts records; the data is read by ID idx+1, so the records
            // are taken as IDs 1 upward. On failure the remaining entries stay null.
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                re.nextRecord();
                byte[] data = store.getRecord(idx+1);       //根据字节组织的索引读入信息
                // used for reading records
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                String score = dis.readUTF();               //更新读出信息
                values[idx++] = score;
            }
        } catch (Exception e) {
        }
        return values;
    }

    public void writeScore(String value, int place) {
        try {
            // used for writing records
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(value);                           //将信息输出流
            byte[] record = baos.toByteArray();
            // place is the 1-based record ID that is overwritten.
            store.setRecord(place, record, 0, record.length);
           
            baos.close();

            dos.flush();

        } catch (Exception e) {
        }
    }
    
    public void appendScore(String value) {
        try {
            // used for writing records
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            byte[] record = baos.toByteArray();
            //递增式添加记录库条目
            store.addRecord(record, 0, record.length);
            
            baos.close();

            dos.flush();
        } catch (Exception e) {
        }
    }
		
    //保存关闭记录库
    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
