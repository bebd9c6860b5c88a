// Stand-in for the IGAWorks Adpopcorn SDK's reward state (com.igaworks.adpopcorn.cores.model.RewardState).
package com.igaworks.adpopcorn.cores.model;

public class RewardState {
    /** cv of the last pending-reward query. */
    public static String pendingCv;
}
