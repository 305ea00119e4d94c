import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the top five scores and names of the menu canvas, with the launch count, in one record of an
 * RMS record store. The table is read when the store opens.
 */
public final class ScoreStore {
    int launchCount;
    private PumpItUp app;
    private RecordStore store;

    public ScoreStore(PumpItUp pumpItUp) {
        app = pumpItUp;
        try {
            // Passing true creates the store on the first launch.
            store = RecordStore.openRecordStore("scores", true);
            // An empty store leaves the menu canvas's own table. The table is always record 1, the
            // ID given to the first record added to a new store.
            if (store.getNumRecords() > 0) {
                // The fields are read in the order write() writes them: the launch count, then
                // five pairs of an int score and a UTF name.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                launchCount = in.readInt();
                for (int i = 0; i < 5; i++) {
                    app.menuCanvas.highScores[i] = in.readInt();
                    app.menuCanvas.initials[i] = in.readUTF();
                }
            }
        } catch (Exception exception) {
            // A short or bad record stops the read, and the rows read before it stay.
            exception.printStackTrace();
        }
    }

    /** Writes the launch count and the top five to the store. */
    final void write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(launchCount);
            for (int i = 0; i < 5; i++) {
                out.writeInt(app.menuCanvas.highScores[i]);
                // writeUTF throws on a null name, and the catch then leaves the old record
                // unchanged.
                out.writeUTF(app.menuCanvas.initials[i]);
            }
            byte[] record = bytes.toByteArray();
            // Record 1 is replaced once it exists, so the store keeps exactly one record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
