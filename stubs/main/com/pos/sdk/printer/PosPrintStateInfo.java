// Stand-in for the terminal SDK's print state (com.pos.sdk.printer.PosPrintStateInfo): 1 done, 4 no paper, 5 overheat, 6 other error.
package com.pos.sdk.printer;

public class PosPrintStateInfo {
    public int mState;
}
