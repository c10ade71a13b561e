package com.selderen.emitlibrary.CustomObjects.EmitEvent;

/**
 * These codes are static but not final, so any code can reassign them.
 */
public class Result {
    public static int RESULT_FAIL = 1;
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_NONE = -1;

    private int version;
    private int resultCode;
    private long correspondingDtEnd;
    private long timestamp;

    public void setResultCode(int result){resultCode = result;}
    public void setVersion(int ver){version = ver;}
    public void setCorrespondingDtEnd(long endTime){correspondingDtEnd = endTime;}
    public void setTimestamp(long time){ timestamp = time; }
    public int getResultCode(){return resultCode;}
    public int getVersion(){return version;}
    /**
     * Boxed Long, never null; an unset value reads as 0.
     */
    public Long getCorrespondingDtEnd(){return correspondingDtEnd;}
    public Long getTimestamp(){ return timestamp; }

}
