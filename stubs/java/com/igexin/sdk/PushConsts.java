// Stand-in for the GeTui push SDK: hands the app a client id through its push receiver.
package com.igexin.sdk;

/**
 * Keys and action codes of the broadcasts the push service sends to the app's receiver. The
 * receiver switches on the int stored under CMD_ACTION, so the codes are compile-time constants.
 */
public class PushConsts {

    /** Extra key of the action code. */
    public static final String CMD_ACTION = "action";

    /** A pass-through message: extras "payload" (byte[]), "taskid", "messageid". */
    public static final int GET_MSG_DATA = 10001;

    /** The client id of this install: extra "clientid". */
    public static final int GET_CLIENTID = 10002;
}
