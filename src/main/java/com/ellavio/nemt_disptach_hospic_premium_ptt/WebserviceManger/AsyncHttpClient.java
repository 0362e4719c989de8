/*
 * Adds nothing to the loopj async HTTP client; instances behave like the library class.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.WebserviceManger;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
