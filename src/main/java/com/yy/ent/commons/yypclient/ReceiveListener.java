/*
 * Callback that receives one response of type R.
 */
package com.yy.ent.commons.yypclient;

import java.util.EventListener;

public interface ReceiveListener<R> extends EventListener {
	public void onReceive(R response);
}
