/*
 * Base for folder cleaners: it holds the last clean time and a one-hour default clean period, and
 * turns yyyyMMdd folder names into dates.
 */
package com.calretra.dvrwebcam.uploader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AbsCleaner {
    // for scanning to clean

    protected Date mLastCleanDt = null; // keeps track of last day check happened
    protected long mCleanPeriodInSeconds = 3600;

    /**
     * Only 8-character names are parsed; any other length or a parse failure returns null.
     */
    protected Date getDateTimeFromFolderName(String folderName) {
        if( folderName.length() == 8 ) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                return sdf.parse(folderName);
            } catch (Exception ex) {
            }
        }
        return null;
    }
}
