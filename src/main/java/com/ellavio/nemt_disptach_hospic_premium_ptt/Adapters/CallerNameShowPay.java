/*
 * Callback of the same shape, a flag string and a caller name, as its own type.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters;

public interface CallerNameShowPay {
    void onCalResult(String flag, String callerName);

}
