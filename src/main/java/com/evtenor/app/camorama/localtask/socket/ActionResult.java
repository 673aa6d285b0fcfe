package com.evtenor.app.camorama.localtask.socket;

/**
 * 操作结果
 */
public class ActionResult {
    /**
     * Stays -1 unless set, including for results built by SUCCESS, FAILURE or CREATE.
     */
    private int errCode = -1;

    private String errMsg;

    private String detailErrorMsg;

    /**
     * reservedInt, reserved, list1 and list2 are general slots filled by actions. This class never
     * reads them itself.
     */
    private int reservedInt;

    private Object reserved;

    private boolean result;

    private int msgId;

    private int token;

    private Object param;

    private Object list1;

    private Object list2;


    public int getReservedInt() {
        return reservedInt;
    }

    public void setReservedInt(int reservedInt) {
        this.reservedInt = reservedInt;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String getDetailErrorMsg() {
        return detailErrorMsg;
    }

    public void setDetailErrorMsg(String detailErrorMsg) {
        this.detailErrorMsg = detailErrorMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }


    /** Return status, indicating the error code */
    public int getErrCode() {
        return errCode;
    }

    /** Return status, indicating the error code */
    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public Object getReserved() {
        return reserved;
    }

    public void setReserved(Object reserved) {
        this.reserved = reserved;
    }


    /** Parameter attached to the result */
    public Object getParam() {
        return param;
    }

    /** Parameter attached to the result */
    public void setParam(Object param) {
        this.param = param;
    }

    /** Return status, indicating whether the action succeeded */
    public boolean getResult() {
        return result;
    }

    /** Return status, indicating whether the action succeeded */
    public void setResult(boolean result) {
        this.result = result;
    }

    /** Creates a successful result */
    public static ActionResult SUCCESS() {
        // Every factory returns a new instance, so changing one result never affects another.
        return new ActionResult(true);
    }

    /** Creates a failed result */
    public static ActionResult FAILURE() {
        return new ActionResult(false);
    }

    /** Creates a result with the given status */
    public static ActionResult CREATE(boolean result) {
        return new ActionResult(result);
    }

    /** Creates a failed result carrying the error details */
    public static ActionResult FAILURE_MSG(int errCode, String errMsg, String detailErrorMsg, int msgId) {
        // errMsg and detailErrorMsg are stored exactly as given and may be null.
        ActionResult actionResult = FAILURE();

        actionResult.setResult(false);
        actionResult.setDetailErrorMsg(detailErrorMsg);
        actionResult.setErrMsg(errMsg);
        actionResult.setErrCode(errCode);
        actionResult.setMsgId(msgId);
        return actionResult;
    }

    /**
     * Only the success flag is set here. Other fields keep their defaults: errCode -1, ints 0,
     * objects null.
     */
    public ActionResult(boolean result) {
        this.result = result;
    }

    public Object getList1() {
        return list1;
    }

    public void setList1(Object list1) {
        this.list1 = list1;
    }

    public Object getList2() {
        return list2;
    }

    public void setList2(Object list2) {
        this.list2 = list2;
    }
}
