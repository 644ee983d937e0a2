// Stand-in for the platform's file record log: writes the records to the log.
package kd.bos.servicehelper.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.FileRecord;

public class FileRecordUtil {
    private static final Log log = LogFactory.getLog(FileRecordUtil.class);

    public static void doLog(List<FileRecord> records) {
        for (FileRecord record : records) {
            log.info(record.toString());
        }
    }
}
