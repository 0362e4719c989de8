/*
 * Adds nothing to the loopj request parameters; keys and values behave as in the library.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
