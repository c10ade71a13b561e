/*
 * Records one outcome for an EmitEvent: a result code from the RESULT_ constants, a version
 * number, a dtEnd value and a timestamp. EmitEvent collects these through updateResult. Unset
 * primitive fields read as 0, which for resultCode matches RESULT_SUCCESS rather than RESULT_NONE.
 */
package com.selderen.emitlibrary.CustomObjects.EmitEvent;

public class Result {
    public static int RESULT_NONE = -1;
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_FAIL = 1;

    private int resultCode;
    private int version;
    private long correspondingDtEnd;
    private long timestamp;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCorrespondingDtEnd(long correspondingDtEnd) {
        this.correspondingDtEnd = correspondingDtEnd;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getVersion() {
        return version;
    }

    public Long getCorrespondingDtEnd() {
        return correspondingDtEnd;
    }

    public Long getTimestamp() {
        return timestamp;
    }

}
