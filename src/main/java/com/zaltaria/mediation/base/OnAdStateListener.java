/*
 * Reports whether a load succeeded or failed, naming the placement id each time.
 */
package com.zaltaria.mediation.base;

public interface OnAdStateListener {
    void onSuccessLoad(String mediationPid);

    void onFailedLoad(String mediationPid);
}
