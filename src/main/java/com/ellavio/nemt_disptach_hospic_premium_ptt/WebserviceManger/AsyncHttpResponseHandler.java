/*
 * Adds nothing to the abstract loopj response handler; callers override its callbacks.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger;

public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
