/*
 * A static entry point that hands back RecordDialog.newInstance for a record and its listener.
 */
package unnamed;

/**
 * Builds the record dialog for one record.
 */
public class RecordDialogFactory {
    public static RecordDialog create(Record record, RecordDialog.Listener listener) {
        return RecordDialog.newInstance(record, listener);
    }
}
