package com.ibm.mq.ma0r.util;

/**
 * Work a Killme runs before it ends the program.
 */
public interface KillCleanup {

    void cleanup();

}
